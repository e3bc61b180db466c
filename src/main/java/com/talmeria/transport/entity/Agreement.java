package com.talmeria.transport.entity;

import java.io.Serializable;

/**
 * The agreement (offer) the server hands out.
 */
public class Agreement implements Serializable {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
