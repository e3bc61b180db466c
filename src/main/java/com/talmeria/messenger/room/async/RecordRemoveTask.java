/*
 * Deletes one record through a generic DAO on an AsyncTask worker thread, then reports to an
 * optional listener.
 */
package com.talmeria.messenger.room.async;

import android.os.AsyncTask;

import com.talmeria.messenger.room.interfaces.ICompleteListener;
import com.talmeria.messenger.room.interfaces.ICrudDao;

public class RecordRemoveTask<T> extends AsyncTask<Void, Void, Void> {

    private ICrudDao<T> dao;
    private T record;
    private ICompleteListener<T> listener;

    //----------------------------------------------------------//

    private RecordRemoveTask(final ICrudDao<T> dao,
                             final T record,
                             final ICompleteListener<T> listener) {
        this.dao = dao;
        this.record = record;
        this.listener = listener;
    }

    //----------------------------------------------------------//

    @Override
    protected Void doInBackground(final Void... voids) {
        // A null record skips the delete but still reaches the listener as null, so the caller's
        // completion step runs in both cases.
        if (record != null) {
            dao.delete(record);
        }
        if (listener != null) {
            // The listener receives the object that was deleted, on the worker thread.
            listener.onComplete(record);
        }
        return null;
    }

    //----------------------------------------------------------//

    public static <T> void run(final ICrudDao<T> dao,
                               final T record,
                               final ICompleteListener<T> listener) {
        new RecordRemoveTask<T>(dao, record, listener).execute();
    }

}
