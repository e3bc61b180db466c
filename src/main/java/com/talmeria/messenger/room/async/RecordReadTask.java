/*
 * Reads one record by uid through a generic DAO on an AsyncTask worker thread and delivers it to a
 * listener.
 */
package com.talmeria.messenger.room.async;

import android.os.AsyncTask;

import com.talmeria.messenger.room.interfaces.ICompleteListener;
import com.talmeria.messenger.room.interfaces.ICrudDao;

public class RecordReadTask<T> extends AsyncTask<Void, Void, Void> {

    private ICrudDao<T> dao;
    private String uid;
    private ICompleteListener<T> listener;

    //----------------------------------------------------------//

    private RecordReadTask(final ICrudDao<T> dao,
                           final String uid,
                           final ICompleteListener<T> listener) {
        this.dao = dao;
        this.uid = uid;
        this.listener = listener;
    }

    //----------------------------------------------------------//

    @Override
    protected Void doInBackground(final Void... voids) {
        // With a null listener the read is skipped entirely, because its result would have nowhere
        // to go.
        if (listener != null) {
            // Whatever read returns, including null, is passed on unchanged; the callback runs on
            // the worker thread.
            listener.onComplete(dao.read(uid));
        }
        return null;
    }

    //----------------------------------------------------------//

    public static <T> void run(final ICrudDao<T> dao,
                               final String uid,
                               final ICompleteListener<T> listener) {
        new RecordReadTask<T>(dao, uid, listener).execute();
    }

}
