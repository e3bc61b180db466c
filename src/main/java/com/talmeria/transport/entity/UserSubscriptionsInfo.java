/*
 * Serializable bean that gathers figures and a list of ActiveSubscription items for a caller to
 * fill and then read. Each accessor only copies a reference or value in or out, with no checks, so
 * the fields stay independent of one another.
 */
package com.talmeria.transport.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class UserSubscriptionsInfo implements Serializable {
	private String agreementSum;
    /**
     * setAgreementDate and setPayDate keep the caller's Date object, not a copy, so changing that
     * object later also changes what the getters return.
     */
    private Date agreementDate;
    private String agreementLength;
    private Long rate;
    private Date payDate;
    private Long paidMfc;
    private Long savingMfc;

    /**
     * setSubs stores the list reference itself, so later edits to that list by the caller show
     * through getSubs.
     */
    private List<ActiveSubscription> subs;
	/**
	 * An int that starts at 0 rather than null and is set on its own, not counted from subs; with
	 * three items in subs it still reads 0 until setSubsCount(3) is called.
	 */
	private int subsCount;

	public List<ActiveSubscription> getSubs() {
		return subs;
	}

	public void setSubs(List<ActiveSubscription> subs) {
		this.subs = subs;
	}

	public int getSubsCount() {
		return subsCount;
	}

	public void setSubsCount(int subsCount) {
		this.subsCount = subsCount;
	}


	public Long getRate() {
		return rate;
	}

	public void setRate(Long rate) {
		this.rate = rate;
	}

	public String getAgreementSum() {
		return agreementSum;
	}

	public void setAgreementSum(String agreementSum) {
		this.agreementSum = agreementSum;
	}

	public Date getAgreementDate() {
		return agreementDate;
	}

	public void setAgreementDate(Date agreementDate) {
		this.agreementDate = agreementDate;
	}

	public String getAgreementLength() {
		return agreementLength;
	}

	public void setAgreementLength(String agreementLength) {
		this.agreementLength = agreementLength;
	}

	public Date getPayDate() {
		return payDate;
	}

	public void setPayDate(Date payDate) {
		this.payDate = payDate;
	}

	public Long getPaidMfc() {
		return paidMfc;
	}

	public void setPaidMfc(Long paidMfc) {
		this.paidMfc = paidMfc;
	}

	public Long getSavingMfc() {
		return savingMfc;
	}

	public void setSavingMfc(Long savingMfc) {
		this.savingMfc = savingMfc;
	}
	
	
}
