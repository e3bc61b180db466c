/*
 * Runs a caller's piece of work on an AsyncTask worker thread, followed by an optional completion
 * callback.
 */
package com.talmeria.messenger.room.async;

import android.os.AsyncTask;

public class BackgroundTask extends AsyncTask<Void, Void, Void> {

    public interface ITaskHolder {
        void onProcess();
    }

    public interface ICompleteListener {
        void onComplete();
    }

    /**
     * The holder is required; the listener is null when the one-argument run is used.
     */
    private ITaskHolder holder;
    private ICompleteListener listener;

    //----------------------------------------------------------//

    private BackgroundTask(final ITaskHolder holder,
                           final ICompleteListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    //----------------------------------------------------------//

    @Override
    protected Void doInBackground(final Void... voids) {
        // The listener runs on this same worker thread, not on the main thread, and is skipped if
        // onProcess throws.
        holder.onProcess();

        if (listener != null) {
            listener.onComplete();
        }

        return null;
    }

    //----------------------------------------------------------//

    public static void run(final ITaskHolder holder) {
        // AsyncTask requires execute to be called from the main thread.
        new BackgroundTask(holder, null).execute();
    }

    public static void run(final ITaskHolder holder, final ICompleteListener listener) {
        new BackgroundTask(holder, listener).execute();
    }

}
