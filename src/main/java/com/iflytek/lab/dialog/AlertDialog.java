/*
 * Wraps the platform AlertDialog.Builder. Setters pass straight to the builder, and the two button
 * setters also record each button's constant in mButtons. show builds and displays the dialog,
 * then bolds the button at the highlight index if that index is in range. Setters must run before
 * show, because show builds from the builder at that moment. dismiss acts only once show has run.
 */
package com.iflytek.lab.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's dialog: a system alert dialog whose buttons keep the order they are set in, so that
 * setHighlight(0) emphasises the first button set.
 */
public class AlertDialog {

    private final android.app.AlertDialog.Builder mBuilder;
    private final List<Integer> mButtons = new ArrayList<Integer>();
    private android.app.AlertDialog mDialog;
    private int mHighlight = -1;

    public AlertDialog(Context context) {
        mBuilder = new android.app.AlertDialog.Builder(context);
    }

    public void setTitle(int resId) {
        mBuilder.setTitle(resId);
    }

    public void setMessage(int resId) {
        mBuilder.setMessage(resId);
    }

    public void setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(resId, listener);
        mButtons.add(DialogInterface.BUTTON_NEGATIVE);
    }

    public void setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(resId, listener);
        mButtons.add(DialogInterface.BUTTON_POSITIVE);
    }

    public void setHighlight(int index) {
        mHighlight = index;
    }

    public void show() {
        mDialog = mBuilder.show();
        // An out-of-range index, including the default -1, leaves every button plain. For example,
        // with two buttons set, index 2 is ignored.
        if (mHighlight >= 0 && mHighlight < mButtons.size()) {
            mDialog.getButton(mButtons.get(mHighlight)).setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
