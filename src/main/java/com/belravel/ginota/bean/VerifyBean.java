/*
 * PIN check request: an OTP ID plus the entered PIN, and an order ID that OtpDao writes to
 * ORDER_ID.
 */
package com.belravel.ginota.bean;

public class VerifyBean extends OTPBean {
	private String pin;
	private String orderId;

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
