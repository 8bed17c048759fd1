/*
 * Bulk-SMS request that sends one shared content and company name to the recipients in detailList,
 * grouped under one transaction code.
 */
package com.belravel.ginota.bean;

import java.util.List;

public class SmsBulkBean extends SmsBean {
	private String transactionCode;
	private List<SmsBulkDetailBean> detailList;

	public String getTransactionCode() {
		return transactionCode;
	}

	public void setTransactionCode(String transactionCode) {
		this.transactionCode = transactionCode;
	}

	public List<SmsBulkDetailBean> getDetailList() {
		return detailList;
	}

	public void setDetailList(List<SmsBulkDetailBean> detailList) {
		this.detailList = detailList;
	}
}
