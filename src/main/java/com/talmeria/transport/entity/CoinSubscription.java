package com.talmeria.transport.entity;

import java.io.Serializable;

/**
 * The wallet address to pay a product to, and its status ("AWAIT" until paid, then "PAID").
 */
public class CoinSubscription implements Serializable {
    private String address;
    private String status;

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
