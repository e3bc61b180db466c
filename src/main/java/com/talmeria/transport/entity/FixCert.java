/*
 * Serializable pair of a Long rate and a String certificate, stored exactly as the setters receive
 * them; unset fields read as null.
 */
package com.talmeria.transport.entity;

import java.io.Serializable;

public class FixCert implements Serializable {
    private Long rate;
    private String certificate;

    public Long getRate() {
        return rate;
    }

    public void setRate(Long rate) {
        this.rate = rate;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }
}
