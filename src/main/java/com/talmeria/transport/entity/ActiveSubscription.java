package com.talmeria.transport.entity;

import java.io.Serializable;

/**
 * One active subscription of a node: its product and when it ends (epoch milliseconds).
 */
public class ActiveSubscription implements Serializable {
    private String productId;
    private Long expiredDate;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Long getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(Long expiredDate) {
        this.expiredDate = expiredDate;
    }
}
