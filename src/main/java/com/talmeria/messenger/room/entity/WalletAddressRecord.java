/*
 * Room row keyed by product id, so each product has at most one stored address and status; status
 * is free text, with no values checked here.
 */
package com.talmeria.messenger.room.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Wallet address and its status for a product id.
 */
@Entity
public class WalletAddressRecord {

    /**
     * Empty by default so the non-null primary key holds before setProductId.
     */
    @PrimaryKey
    @NonNull
    private String productId = "";

    private String address;

    private String status;

    public WalletAddressRecord() {
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    public void setProductId(@NonNull String productId) {
        this.productId = productId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
