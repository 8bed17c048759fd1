/*
 * Single-SMS request that adds a sender and message text to the OTPBean fields. SmsBulkBean reuses
 * it for shared bulk content.
 */
package com.belravel.ginota.bean;

public class SmsBean extends OTPBean {
	private String mobileFrom;
	private String content;

	public String getMobileFrom() {
		return mobileFrom;
	}

	public void setMobileFrom(String mobileFrom) {
		this.mobileFrom = mobileFrom;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
