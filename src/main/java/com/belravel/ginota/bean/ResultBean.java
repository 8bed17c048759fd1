/*
 * Result bean that adds the gateway's request, SMS and status fields and two database timestamps
 * to OTPBean. Because @JsonProperty sits on the field, Jackson renames the whole property, so
 * statucDescription is both read and written as statusDesc, including in Example's printed output.
 */
package com.belravel.ginota.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;

public class ResultBean extends OTPBean {
	private String smsId;
	private String requestId;
	/**
	 * totalSms is an int, so it is 0 whenever it is never set or the JSON lacks it.
	 */
	private int totalSms;
	private String statusCode;
	//Ginota answers it as statusDesc
	@JsonProperty("statusDesc")
	private String statucDescription;
	/**
	 * OtpDao.getRequestIdByOtpId fills both timestamps, createDatetime from CREATE_DATETIME and
	 * currentDatetime from the database's CURRENT TIMESTAMP. Any age computed from them therefore
	 * uses the database clock alone.
	 */
	private Timestamp createDatetime;
	private Timestamp currentDatetime;
	/**
	 * OtpDao.updateBatchSms looks this value up in its bulk map. It must match a key there, or the
	 * whole batch fails before it runs.
	 */
	private String dstAddr;

	public String getSmsId() {
		return smsId;
	}

	public void setSmsId(String smsId) {
		this.smsId = smsId;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public int getTotalSms() {
		return totalSms;
	}

	public void setTotalSms(int totalSms) {
		this.totalSms = totalSms;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatucDescription() {
		return statucDescription;
	}

	public void setStatucDescription(String statucDescription) {
		this.statucDescription = statucDescription;
	}

	public Timestamp getCreateDatetime() {
		return createDatetime;
	}

	public void setCreateDatetime(Timestamp createDatetime) {
		this.createDatetime = createDatetime;
	}

	public Timestamp getCurrentDatetime() {
		return currentDatetime;
	}

	public void setCurrentDatetime(Timestamp currentDatetime) {
		this.currentDatetime = currentDatetime;
	}

	public String getDstAddr() {
		return dstAddr;
	}

	public void setDstAddr(String dstAddr) {
		this.dstAddr = dstAddr;
	}
}
