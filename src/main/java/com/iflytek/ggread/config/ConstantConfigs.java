/*
 * Shared values: screen size fields that other code assigns, and the broadcast action names the
 * app uses.
 */
package com.iflytek.ggread.config;

public class ConstantConfigs {

    public static int nScreenWidth;

    public static int nScreenHeight;

    public static final String ACTION_USER_REQUEST_FAILURE = "com.iflytek.ggread.ACTION_USER_REQUEST_FAILURE";

    /**
     * GuGuApp listens for this action and opens the login screen.
     */
    public static final String ACTION_GO_LOGIN_UI = "com.iflytek.ggread.ACTION_GO_LOGIN_UI";
}
