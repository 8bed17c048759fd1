/*
 * One bulk recipient: an OTPBean plus a shopper reference stored as SHOPPER_REF_NO.
 */
package com.belravel.ginota.bean;

public class SmsBulkDetailBean extends OTPBean {
	private String shopperRefNo;

	public String getShopperRefNo() {
		return shopperRefNo;
	}

	public void setShopperRefNo(String shopperRefNo) {
		this.shopperRefNo = shopperRefNo;
	}
}
