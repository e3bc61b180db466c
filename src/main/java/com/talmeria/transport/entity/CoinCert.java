package com.talmeria.transport.entity;

import java.io.Serializable;

/**
 * The subscription certificate (Base64 DER) of a subscription paid in coins.
 */
public class CoinCert implements Serializable {
    private String certificate;

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }
}
