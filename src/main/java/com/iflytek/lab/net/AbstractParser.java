package com.iflytek.lab.net;

import org.json.JSONException;

import java.util.List;

public abstract class AbstractParser<T> {

    public abstract T parse(String response) throws JSONException;

    /**
     * Null unless a parser reads lists; RequestManager then reports a structure error.
     */
    public List<T> parseList(String response) throws JSONException {
        return null;
    }
}
