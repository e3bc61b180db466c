/*
 * Reports an exception to the user as two long toasts on the manager's activity: first the
 * message, then the full stack trace captured through a StringWriter. It must run where toasts may
 * be shown, such as through runOnUiThread.
 */
package com.talmeria.messenger;

import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

class ExceptionToastRunnable implements Runnable {
    final ChatFragmentManager manager;
    final Exception exception;

    ExceptionToastRunnable(ChatFragmentManager fm, Exception e) {
        manager = fm;
        exception = e;
    }

    public void run() {
        Toast.makeText(manager.activity, exception.getMessage(), Toast.LENGTH_LONG).show();
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        Toast.makeText(manager.activity, writer.toString(), Toast.LENGTH_LONG).show();
    }
}
