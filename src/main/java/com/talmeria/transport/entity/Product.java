package com.talmeria.transport.entity;

import java.io.Serializable;

/**
 * A product offered by the server, under products/<store|coin|agreement>/google/<index>.
 */
public class Product implements Serializable {
    private String productId;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
