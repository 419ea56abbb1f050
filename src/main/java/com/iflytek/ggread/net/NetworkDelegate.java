package com.iflytek.ggread.net;

public interface NetworkDelegate {

    /**
     * How a request ended.
     */
    enum NetworkState {
        COMPLETE, ERROR, CANCELED
    }
}
