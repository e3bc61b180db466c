/*
 * Serializable bean of four Strings that starts with every field null and is filled only through
 * its setters. No method checks a value or ties one field to another.
 */
package com.talmeria.transport.entity;

import java.io.Serializable;

public class RegisterNode implements Serializable {
    /**
     * Free-form String: this class enforces no set of allowed values.
     */
    private String state;
    private String registeredCert;
    private String rootCert;
    private String subCert;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRegisteredCert() {
        return registeredCert;
    }

    public void setRegisteredCert(String registeredCert) {
        this.registeredCert = registeredCert;
    }

    public String getRootCert() {
        return rootCert;
    }

    public void setRootCert(String rootCert) {
        this.rootCert = rootCert;
    }

    public String getSubCert() {
        return subCert;
    }

    public void setSubCert(String subCert) {
        this.subCert = subCert;
    }
}
