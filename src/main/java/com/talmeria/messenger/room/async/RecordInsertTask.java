/*
 * Inserts one record through a generic DAO on an AsyncTask worker thread, then passes the same
 * record to an optional listener.
 */
package com.talmeria.messenger.room.async;

import android.os.AsyncTask;

import com.talmeria.messenger.room.interfaces.ICompleteListener;
import com.talmeria.messenger.room.interfaces.ICrudDao;

public class RecordInsertTask<T> extends AsyncTask<Void, Void, Void> {

    private ICrudDao<T> dao;
    private T record;
    private ICompleteListener<T> listener;

    //----------------------------------------------------------//

    private RecordInsertTask(final ICrudDao<T> dao,
                             final T record,
                             final ICompleteListener<T> listener) {
        this.dao = dao;
        this.record = record;
        this.listener = listener;
    }

    //----------------------------------------------------------//

    @Override
    protected Void doInBackground(final Void... voids) {
        dao.insert(record);
        if (listener != null) {
            // The listener gets the object passed to run, not a copy read back from the DAO, and
            // is called on the worker thread after insert returns.
            listener.onComplete(record);
        }
        return null;
    }

    //----------------------------------------------------------//

    public static <T> void run(final ICrudDao<T> dao, final T record, final ICompleteListener<T> listener) {
        // A null listener makes the insert run with no callback.
        new RecordInsertTask<T>(dao, record, listener).execute();
    }

}
