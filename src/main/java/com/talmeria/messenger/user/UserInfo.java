/*
 * Parcelable holder passed to the contact dialog in a Bundle; both fields travel as nullable
 * strings.
 */
package com.talmeria.messenger.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact as the contact dialog edits it: nickname and wallet address (the user id).
 */
public class UserInfo implements Parcelable {

    private String name;

    private String wallet;

    public UserInfo() {
    }

    /**
     * Reads in the order writeToParcel writes, name then wallet; changing one order without the
     * other swaps the fields.
     */
    protected UserInfo(Parcel in) {
        name = in.readString();
        wallet = in.readString();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns this so calls chain, as in UserInfo().setName(...).setWallet(...).
     */
    public UserInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getWallet() {
        return wallet;
    }

    public UserInfo setWallet(String wallet) {
        this.wallet = wallet;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(wallet);
    }

    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
