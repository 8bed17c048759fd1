/*
 * Reads and writes OTP_INTERFACE rows, each identified by OTP_ID. insertOTP creates a row and
 * updateOTP later fills in the gateway's request ID, status and SMS count. getRequestIdByOtpId
 * finds a row only inside a validity window, and updateOrderIdByOtpId records the order ID. The
 * two bulk methods bind rows onto prepared statements the caller supplies and run each set as one
 * batch, so the caller creates and closes those statements.
 */
package com.belravel.ginota.dao;

import com.belravel.ginota.bean.OTPBean;
import com.belravel.ginota.bean.ResultBean;
import com.belravel.ginota.bean.SmsBulkDetailBean;
import com.belravel.ginota.bean.VerifyBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

public class OtpDao {
	public void insertOTP(Connection conn, OTPBean bean) throws Exception {
		// CREATE_DATETIME comes from the database clock, which is the same clock
		// getRequestIdByOtpId later compares against.
		try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO OTP_INTERFACE " +
				"(OTP_ID, MOBILE, CREATE_DATETIME) VALUES (?,?, CURRENT TIMESTAMP)")) {
			stmt.setString(1, bean.getOtpId());
			stmt.setString(2, bean.getMobileTo());
			stmt.executeUpdate();
		} catch (Exception e) {
			throw new Exception("insertOTP : Error :" + e);
		}
	}

	public void updateOTP(Connection conn, ResultBean bean) throws Exception {
		try (PreparedStatement stmt = conn.prepareStatement("UPDATE OTP_INTERFACE " +
				"SET REQUEST_ID=?, STATUS_CODE=?, STATUS_DESC=?, TOTAL_SMS=?, MODIFY_DATETIME=CURRENT TIMESTAMP " +
				"WHERE OTP_ID=?")) {
			// updateOTP only updates rows. If the OTP ID was never inserted, it changes nothing
			// and raises no error.
			setResult(stmt, bean, bean.getOtpId());
			stmt.executeUpdate();
		} catch (Exception e) {
			throw new Exception("updateOTP : Error :" + e);
		}
	}

	//the row of the OTP ID created less than validity seconds ago, null when there is none
	public ResultBean getRequestIdByOtpId(Connection conn, OTPBean bean, int validity) throws Exception {
		ResultBean resultBean = null;

		try (PreparedStatement stmt = conn.prepareStatement("SELECT REQUEST_ID, CREATE_DATETIME, CURRENT TIMESTAMP " +
				"FROM OTP_INTERFACE WHERE OTP_ID=? AND CREATE_DATETIME > {fn TIMESTAMPADD(SQL_TSI_SECOND, ?, CURRENT TIMESTAMP)}")) {
			stmt.setString(1, bean.getOtpId());
			stmt.setInt(2, -validity);
			try (ResultSet rs = stmt.executeQuery()) {
				// There is no ORDER BY, so if several rows share an OTP ID, only whichever comes
				// first is read.
				if (rs.next()) {
					resultBean = new ResultBean();
					resultBean.setRequestId(rs.getString(1));
					resultBean.setCreateDatetime(rs.getTimestamp(2));
					resultBean.setCurrentDatetime(rs.getTimestamp(3));
				}
			}
		} catch (Exception e) {
			throw new Exception("getRequestIdByOtpId : Error :" + e);
		}

		return resultBean;
	}

	public boolean updateOrderIdByOtpId(Connection conn, VerifyBean bean) throws Exception {
		try (PreparedStatement stmt = conn.prepareStatement("UPDATE OTP_INTERFACE " +
				"SET ORDER_ID=?, MODIFY_DATETIME=CURRENT TIMESTAMP WHERE OTP_ID=?")) {
			stmt.setString(1, bean.getOrderId());
			stmt.setString(2, bean.getOtpId());
			// Returns false when no row has that OTP ID.
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			throw new Exception("updateOrderIdByOtpId : Error :" + e);
		}
	}

	//insertStmt: (OTP_ID, MOBILE, TRX_CODE, SHOPPER_REF_NO)
	public void insertBulkOTP(PreparedStatement insertStmt, Map<String, SmsBulkDetailBean> bulkMap, String transactionCode) throws Exception {
		try {
			// Only the map's values are written and the keys play no part; rows go in the map's
			// iteration order. An empty map runs an empty batch.
			for (SmsBulkDetailBean bean : bulkMap.values()) {
				insertStmt.setString(1, bean.getOtpId());
				insertStmt.setString(2, bean.getMobileTo());
				insertStmt.setString(3, transactionCode);
				insertStmt.setString(4, bean.getShopperRefNo());
				insertStmt.addBatch();
			}
			insertStmt.executeBatch();
		} catch (Exception e) {
			throw new Exception("insertBulkOTP : Error :" + e);
		}
	}

	//updateStmt: as updateOTP, each result's OTP ID found in bulkMap by its dstAddr
	public void updateBatchSms(PreparedStatement updateStmt, List<ResultBean> resultList, Map<String, SmsBulkDetailBean> bulkMap) throws Exception {
		try {
			for (ResultBean bean : resultList) {
				// A dstAddr that is missing from bulkMap makes get return null. The resulting
				// NullPointerException stops the loop before executeBatch, so none of the batch is
				// updated.
				setResult(updateStmt, bean, bulkMap.get(bean.getDstAddr()).getOtpId());
				updateStmt.addBatch();
			}
			updateStmt.executeBatch();
		} catch (Exception e) {
			throw new Exception("updateBatchSms : Error :" + e);
		}
	}

	/**
	 * Binds parameters 1 to 4 as request ID, status code, status description and SMS count, and
	 * parameter 5 as OTP_ID. Any statement passed in must list its placeholders in that order.
	 */
	private void setResult(PreparedStatement stmt, ResultBean bean, String otpId) throws Exception {
		stmt.setString(1, bean.getRequestId());
		stmt.setString(2, bean.getStatusCode());
		stmt.setString(3, bean.getStatucDescription());
		stmt.setInt(4, bean.getTotalSms());
		stmt.setString(5, otpId);
	}
}
