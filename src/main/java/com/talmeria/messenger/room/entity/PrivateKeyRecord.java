/*
 * Room row keyed by contact uid; because uid is the primary key, at most one private value exists
 * per contact.
 */
package com.talmeria.messenger.room.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Pending DH private value x (decimal) of a key request sent to the user uid.
 */
@Entity
public class PrivateKeyRecord {

    /**
     * Defaults to an empty string so the non-null key holds before setUid.
     */
    @PrimaryKey
    @NonNull
    private String uid = "";

    private String x;

    public PrivateKeyRecord() {
    }

    @Ignore
    public PrivateKeyRecord(@NonNull String uid, String x) {
        this.uid = uid;
        this.x = x;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    public void setUid(@NonNull String uid) {
        this.uid = uid;
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }
}
