/*
 * Serializable holder for one set of values, each kept in a wrapper type so it reads as null until
 * set. Getters and setters only store and return the field, with no checks or conversion, and none
 * touches another field, so they can be called in any order.
 */
package com.talmeria.transport.entity;

import java.io.Serializable;

public class CryptoCoverData implements Serializable {
    private Boolean enabled;
    /**
     * rate and rateFix are kept as Strings, while profit and expiredDate are Long; nothing here
     * parses or compares them.
     */
    private String rate;
    private String rateFix;
    private Long profit;
    private Long expiredDate;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getRateFix() {
        return rateFix;
    }

    public void setRateFix(String rateFix) {
        this.rateFix = rateFix;
    }

    public Long getProfit() {
        return profit;
    }

    public void setProfit(Long profit) {
        this.profit = profit;
    }

    public Long getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(Long expiredDate) {
        this.expiredDate = expiredDate;
    }
}
