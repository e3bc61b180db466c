/*
 * Runs a read-modify-write on one record on an AsyncTask worker thread. It reads the record by
 * uid, lets the caller's holder produce the new version, writes that version back and reports it
 * to an optional listener.
 */
package com.talmeria.messenger.room.async;

import android.os.AsyncTask;

import com.talmeria.messenger.room.interfaces.ICompleteListener;
import com.talmeria.messenger.room.interfaces.ICrudDao;

public class RecordUpdateTask<T> extends AsyncTask<Void, Void, Void> {

    public interface IUpdateHolder<T> {
        /**
         * Receives whatever read returns for the uid, possibly null, and returns the record to
         * save; returning null cancels the write.
         */
        T onUpdate(T primary);
    }

    private ICrudDao<T> dao;
    private String uid;
    private IUpdateHolder<T> holder;
    private ICompleteListener<T> listener;

    //----------------------------------------------------------//

    private RecordUpdateTask(final ICrudDao<T> dao,
                             final String uid,
                             final IUpdateHolder<T> holder,
                             final ICompleteListener<T> listener) {
        this.dao = dao;
        this.uid = uid;
        this.holder = holder;
        this.listener = listener;
    }

    //----------------------------------------------------------//

    @Override
    protected Void doInBackground(final Void... voids) {
        final T primary = dao.read(uid);
        final T updated = holder.onUpdate(primary);

        // For example, a holder that returns null when primary is null causes no update, and the
        // listener is called with null.
        if (updated != null) {
            dao.update(updated);
        }
        if (listener != null) {
            // The listener gets the holder's result, not the record first read, and runs on the
            // worker thread.
            listener.onComplete(updated);
        }

        return null;
    }

    //----------------------------------------------------------//

    public static <T> void run(final ICrudDao<T> dao,
                               final String uid,
                               final IUpdateHolder<T> holder,
                               final ICompleteListener<T> listener) {
        new RecordUpdateTask<T>(dao, uid, holder, listener).execute();
    }

}
