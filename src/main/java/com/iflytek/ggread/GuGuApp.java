/*
 * Application class that, on startup, registers a receiver for ACTION_GO_LOGIN_UI for the life of
 * the process; each broadcast opens GuGuLoginActivity.
 */
package com.iflytek.ggread;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.iflytek.ggread.activity.GuGuLoginActivity;
import com.iflytek.ggread.config.ConstantConfigs;
import com.iflytek.lab.IflyApplication;

public class GuGuApp extends IflyApplication {

    /**
     * Gives code without its own Context, such as ChapterCatalogManager, the application context.
     */
    public static Context getContext() {
        return getApp();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // RequestManager broadcasts this when the server asks the user to sign in again (status 1024).
        BroadcastReceiver loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                // receiver's context, not from an activity.
                context.startActivity(new Intent(context, GuGuLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        };
        IntentFilter filter = new IntentFilter(ConstantConfigs.ACTION_GO_LOGIN_UI);
        // RECEIVER_NOT_EXPORTED exists from API 33; it keeps other apps from triggering the login
        // screen with this broadcast.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(loginReceiver, filter);
        }
    }
}
