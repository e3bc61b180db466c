/*
 * Generic Room DAO contract for one entity type: insert overwrites a row whose primary key already
 * exists, and read carries no Room annotation here.
 */
package com.talmeria.messenger.room.interfaces;

import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Update;

public interface ICrudDao<T> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(T entity);

    T read(String uid);

    @Update
    void update(T entity);

    @Delete
    void delete(T entity);
}
