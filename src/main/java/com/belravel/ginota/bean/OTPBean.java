/*
 * Base bean holding an OTP ID, a destination mobile number and a company name. The request and
 * result beans extend it.
 */
package com.belravel.ginota.bean;

public class OTPBean {
	private String otpId;
	private String mobileTo;
	private String companyName;

	public String getOtpId() {
		return otpId;
	}

	public void setOtpId(String otpId) {
		this.otpId = otpId;
	}

	public String getMobileTo() {
		return mobileTo;
	}

	public void setMobileTo(String mobileTo) {
		this.mobileTo = mobileTo;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
