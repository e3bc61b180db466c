package com.lanravex.wallet.ui;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.velvitor.R;

/**
 * An alert dialog titled with the app's name.
 */
public class DialogBuilder extends AlertDialog.Builder {
    public DialogBuilder(Context context) {
        super(context);
        setTitle(R.string.app_name);
    }
}
