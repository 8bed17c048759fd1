/*
 * Sends one-time PINs, verifies them, and sends single or bulk SMS through an HTTP gateway,
 * recording each message in OTP tables through the DAOs on a connection the caller supplies. Each
 * public call maps the company name to a property suffix, an id prefix and a key sequence. It then
 * builds a query string with that company's credentials, calls the gateway with
 * HttpManager.httpGet and parses the relaxed-JSON reply into ResultBean objects. Single sends
 * insert a row before the gateway call and update it with the parsed result afterward; bulk sends
 * do the same in batches through two shared prepared statements. The class keeps no state between
 * calls beyond its constants.
 */
package com.belravel.ginota.service;

import com.belravel.ginota.bean.OTPBean;
import com.belravel.ginota.bean.PropBean;
import com.belravel.ginota.bean.ResultBean;
import com.belravel.ginota.bean.SmsBean;
import com.belravel.ginota.bean.SmsBulkBean;
import com.belravel.ginota.bean.SmsBulkDetailBean;
import com.belravel.ginota.bean.VerifyBean;
import com.belravel.ginota.dao.KeyBelravelDao;
import com.belravel.ginota.dao.KeyEBelravelDao;
import com.belravel.ginota.dao.OtpDao;
import com.belravel.ginota.util.HttpManager;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;

public class OtpService {
	/**
	 * Table names double as key-sequence names passed to the key DAOs; only the base table name is
	 * written by the bulk SQL below.
	 */
	private static final String TABLE_OTP_INTERFACE = "OTP_INTERFACE";
	private static final String TABLE_OTP_INTERFACE_SG = "OTP_INTERFACE_SG";
	private static final String TABLE_OTP_INTERFACE_BV = "OTP_INTERFACE_BV";
	private static final String TABLE_OTP_INTERFACE_HK = "OTP_INTERFACE_HK";
	private static final String TABLE_OTP_INTERFACE_BULK = "OTP_INTERFACE_BULK";
	
	/**
	 * Batch size for bulk sends: each gateway call and DB batch covers at most this many
	 * recipients.
	 */
	private static final int MAX_BULK_RECORDS = 2000;
	
	public ResultBean sendOTP(Connection conn, OTPBean otpBean) throws Exception {
		ResultBean resultBean = null, dbResultBean = null;
		OtpDao dao = null;
		boolean otpExist = true;
		
		try {
			System.out.println("AllowList["+ PropBean.getAllowList() + "]");
			if (PropBean.getAllowList() != null) {
				System.out.println("AllowList contain["+ PropBean.getAllowList().contains(otpBean.getMobileTo()) + "]");
			}
			
			// With an allow list configured, a number not on it gets status "0" with no DB row and
			// no gateway call; a null allow list lets every number through.
			if ((PropBean.getAllowList() != null) && (!PropBean.getAllowList().contains(otpBean.getMobileTo()))) {
				resultBean = new ResultBean();
				resultBean.setStatusCode("0");
				resultBean.setStatucDescription("No OTP will be send");
			} else {
				dao = new OtpDao();
				
				// A null or empty otpId means a new request; otherwise the DAO is asked for a
				// request still inside the company's validity window, and a hit blocks resending.
				if ((otpBean.getOtpId() == null) || (otpBean.getOtpId().equalsIgnoreCase(""))) {
					otpExist = false;
				} else {
					otpExist = (dao.getRequestIdByOtpId(conn, otpBean, PropBean.getOtpValidity(getExtByCompanyName(otpBean.getCompanyName()))) != null);
				}
				
				//check for any existing OTPID
				if (!otpExist) {
					// The row is inserted before the gateway call so it exists for updateOTP to
					// fill in with the gateway's request id and status.
					otpBean.setOtpId(getOtpId(conn, otpBean.getCompanyName()));
					dao.insertOTP(conn, otpBean);
					
					resultBean = getResultBeanbyString(new HttpManager().httpGet(PropBean.getSendURL(), getSendOTPParam(otpBean)));
					//update TOTAL_SMS. If error, TOTAL_SMS will be zero
					resultBean.setTotalSms(("-1".equals(resultBean.getStatusCode()) ? 0 : 1));

					// Copies same-named properties from the request bean onto the result, so
					// fields such as the otpId reach updateOTP and the later lookup.
					BeanUtils.copyProperties(otpBean, resultBean);
					dao.updateOTP(conn, resultBean);
				} else {
					// Status "-2": a still-valid OTP exists, so nothing is sent and no row is
					// written.
					resultBean = new ResultBean();
					resultBean.setStatusCode("-2");
					resultBean.setStatucDescription("EXISTING OTP IS VALID");
					BeanUtils.copyProperties(otpBean, resultBean);
				}
				
				//retrieve the correct datetime from DB
				dbResultBean = dao.getRequestIdByOtpId(conn, resultBean, PropBean.getOtpValidity(getExtByCompanyName(otpBean.getCompanyName())));
				// Both branches reread the row so the returned timestamps come from the database
				// clock rather than this JVM.
				resultBean.setCreateDatetime(dbResultBean.getCreateDatetime());
				resultBean.setCurrentDatetime(dbResultBean.getCurrentDatetime());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("sendOTP : Error :" + e);
		} 
		
		return resultBean;
	}
	
	public ResultBean verifyPin(Connection conn, VerifyBean verifyBean) throws Exception {
		ResultBean resultBean = null;
		
		try {
			OtpDao dao = new OtpDao();
			
			// A null lookup means no request id within the validity window, which is reported as
			// "-3" without calling the gateway.
			resultBean = dao.getRequestIdByOtpId(conn, verifyBean, PropBean.getOtpValidity(getExtByCompanyName(verifyBean.getCompanyName())));
			if (resultBean != null) {
				// The stored gateway request id and the user's pin are sent to the verify URL; the
				// pin is marked used whatever the gateway answers, and the update's own result is
				// discarded.
				resultBean = getResultBeanbyString(new HttpManager().httpGet(PropBean.getVerifyURL(), getVerifyOTPParam(verifyBean, resultBean.getRequestId())));
				updateUsedPin(conn, verifyBean);
			} else {
				resultBean = new ResultBean();
				resultBean.setStatusCode("-3");
				resultBean.setStatucDescription("OTP EXPIRED");
			}
			BeanUtils.copyProperties(verifyBean, resultBean);
		} catch (Exception e) {
			throw new Exception("verifyPin : Error :" + e);
		}

		return resultBean;
	}
	
	/**
	 * Reports "0" when the DAO reports the used-pin update as done and "-4" otherwise; DAO
	 * exceptions are rethrown with the method name.
	 */
	public ResultBean updateUsedPin(Connection conn, VerifyBean bean) throws Exception {
		ResultBean resultBean = null;
		
		try {
			resultBean = new ResultBean();
			OtpDao dao = new OtpDao();
			if (dao.updateOrderIdByOtpId(conn, bean)) {
				resultBean.setStatusCode("0");
				resultBean.setStatucDescription("OK");				
			} else {
				resultBean.setStatusCode("-4");
				resultBean.setStatucDescription("UPDATE FAIL");
			}
			BeanUtils.copyProperties(bean, resultBean);
		} catch (Exception e) {
			throw new Exception("updateUsedPin : Error :" + e);
		}

		return resultBean;
	}
	
	/**
	 * Unlike sendOTP, every SMS gets a fresh id, with no check for an existing one; the allow-list
	 * rule is the same.
	 */
	public ResultBean sendSms(Connection conn, SmsBean smsBean) throws Exception {
		ResultBean resultBean = null;
		OtpDao dao = null;
		
		try {
			System.out.println("AllowList["+ PropBean.getAllowList() + "]");
			if (PropBean.getAllowList() != null) {
				System.out.println("AllowList contain["+ PropBean.getAllowList().contains(smsBean.getMobileTo()) + "]");
			}
			
			if ((PropBean.getAllowList() != null) && (!PropBean.getAllowList().contains(smsBean.getMobileTo()))) {
				resultBean = new ResultBean();
				resultBean.setStatusCode("0");
				resultBean.setStatucDescription("No SMS will be send");
			} else {
				dao = new OtpDao();
				
				smsBean.setOtpId(getOtpId(conn, smsBean.getCompanyName()));
				dao.insertOTP(conn, smsBean);
				
				resultBean = getResultBeanbyString(new HttpManager().httpGet(PropBean.getSmsURL(), getSmsParam(smsBean)).trim());
				BeanUtils.copyProperties(smsBean, resultBean);
				dao.updateOTP(conn, resultBean);
			}
		} catch (Exception e) {
			throw new Exception("sendSms : Error :" + e);
		} 
		
		return resultBean;
	}	
	
	public List<ResultBean> sendBulkSms(Connection conn, SmsBulkBean smsBulkBean) throws Exception {
		List<ResultBean> resultList = new ArrayList<ResultBean>();
		Map<String, SmsBulkDetailBean> bulkMap = new HashMap<String, SmsBulkDetailBean>();
		OtpDao dao = null;
		
		PreparedStatement insertStmt = null, updateStmt = null;
		
		String prefixId = null;
		int key = 0;
		StringBuilder dests = new StringBuilder();
		SmsBulkDetailBean smsBean = null;
		
		try {
			dao = new OtpDao();
			
			// Prefix and key are fetched once for the whole list: the key call reserves one key
			// per detail, and consecutive values starting at the returned key are handed out
			// below.
			prefixId = getOtpPrefix(conn, smsBulkBean.getCompanyName());
			key = getOtpKey(conn, smsBulkBean.getCompanyName(), smsBulkBean.getDetailList().size());
			
			System.out.println("detailList["+ smsBulkBean.getDetailList().size() + "]. ");
			
			//set OTP ID
			for (SmsBulkDetailBean detailBean : smsBulkBean.getDetailList()) {
				// Post-increment: with prefix "SG" and key 500 for three details, the ids are
				// SG500, SG501 and SG502.
				detailBean.setOtpId(prefixId + key++);
			}
			
			// Both statements are prepared once and reused by every batch, then closed in the
			// finally block; the connection itself stays open for the caller.
			insertStmt = conn.prepareStatement("INSERT INTO " + TABLE_OTP_INTERFACE + " " +
			"(OTP_ID, MOBILE, TRX_CODE, SHOPPER_REF_NO, CREATE_DATETIME) " +
			"VALUES (?,?,?,?, CURRENT TIMESTAMP)");
			
			updateStmt = conn.prepareStatement("UPDATE " + TABLE_OTP_INTERFACE + " " +
			"SET REQUEST_ID=?, STATUS_CODE=?, STATUS_DESC=?, TOTAL_SMS=?, MODIFY_DATETIME=CURRENT TIMESTAMP " +
			"WHERE OTP_ID=? ");			
			
			// Counting from 1 makes the modulus fire after each 2000th record: 4500 details send
			// batches at z=2000 and z=4000, then 500 in the remainder call.
			for (int z = 1; z <= smsBulkBean.getDetailList().size(); z++) {
				System.out.println("z[" + z +"]");
				
				smsBean = smsBulkBean.getDetailList().get(z - 1);
				
				dests.append(smsBean.getMobileTo()).append(",");
				// The map is keyed by mobile number, so a number repeated within a batch keeps
				// only its last detail bean while still appearing twice in the destination list.
				bulkMap.put(smsBean.getMobileTo(), smsBean);
				
				if (z % MAX_BULK_RECORDS == 0) {
					resultList.addAll(sendBulkList(insertStmt, updateStmt, dao, bulkMap, dests, smsBulkBean));
				}
			}
			
			//process balance records
			if (bulkMap.size() > 0) {
				resultList.addAll(sendBulkList(insertStmt, updateStmt, dao, bulkMap, dests, smsBulkBean));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("sendBulkSms : Error :" + e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
			
			if (updateStmt != null) {
				updateStmt.close();
			}
		}
		
		return resultList;	
	}
	
	/**
	 * Sends one batch: insert rows, call the gateway with the joined numbers, write results back,
	 * then clear the shared map and buffer so the caller can fill the next batch.
	 */
	private List<ResultBean> sendBulkList(PreparedStatement insertStmt, PreparedStatement updateStmt, OtpDao dao, 
			Map<String, SmsBulkDetailBean> bulkMap, 
			StringBuilder dests, SmsBulkBean smsBulkBean) throws Exception {
		
		List<ResultBean> resultList = null;
		
		try {
			//insert into DB
			dao.insertBulkOTP(insertStmt, bulkMap, smsBulkBean.getTransactionCode());
			
			//delete last ',' char
			dests.deleteCharAt(dests.length() - 1);
			
			System.out.println("dests["+ dests.toString() + "]");
			
			//get response from Ginota
			resultList = getResultBeanListbyString(new HttpManager().httpGet(PropBean.getBulkSmsURL(), getSmsBulkParam(smsBulkBean, URLEncoder.encode(dests.toString(), "UTF-8"))).trim());
			
			//update DB
			dao.updateBatchSms(updateStmt, resultList, bulkMap);
			
			//clear for next loop
			bulkMap.clear();
			// Resetting the length reuses the caller's builder, which keeps appending across
			// batches.
			dests.setLength(0);
		} catch (Exception e) {
			throw new Exception("sendBulkList : Error :" + e);
		} 
		
		return resultList;	
	}
	
	/**
	 * Turns a bulk reply into a list: text containing "[" is parsed as an array after the
	 * concatenated objects are comma-separated, and anything else as a single object wrapped in a
	 * list.
	 */
	private List<ResultBean> getResultBeanListbyString(String json) throws Exception {

		List<ResultBean> resultBeanList = new ArrayList<ResultBean>();	

		ResultBean resultBean = null;

		//Ginota response:
		//{smsId:123, requestId:637, totalSms:1, statusCode:0, statusDesc:Ok}{smsId:124, requestId:638, totalSms:2, statusCode:1, statusDesc:remark}

		ObjectMapper objectMapper = new ObjectMapper();

		try {

			// Field names in the gateway reply are unquoted, as in the sample above, so strict
			// JSON parsing would reject them.
			objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);		

			if (json.contains("[")) {

				//{smsId:123, requestId:637, totalSms:1, statusCode:0, statusDesc:Ok},{smsId:124, requestId:638, totalSms:2, statusCode:1, statusDesc:remark}

				json = json.replace("}{", "},{");

				resultBeanList = objectMapper.readValue(json, new TypeReference<ArrayList<ResultBean>>() {});	

			} else {

				resultBean = objectMapper.readValue(json, ResultBean.class);

				resultBeanList.add(resultBean);	

			}

		}


		catch (Exception ex) {

			// A reply the parser rejects with "Unexpected character" (for example a plain error
			// text) becomes one "-1" result that carries the raw reply as its description; any
			// other parse failure is rethrown with the text.
			if (ex.getMessage().contains("Unexpected character")) {

				resultBean = new ResultBean();

				resultBean.setStatusCode("-1");

				resultBean.setStatucDescription(json);

				resultBeanList.add(resultBean);		

			} else {

				throw new Exception("getResultBeanListbyString Invalid String[" + json + "]");

			}

		}

		return resultBeanList;		

	}	

	
	/**
	 * Same relaxed parsing and "-1" fallback as the list version, for replies holding a single
	 * object.
	 */
	private ResultBean getResultBeanbyString(String json) throws Exception {
		ResultBean resultBean = null;			
		
		//Ginota response:
		//{smsId:51,requestId:26,totalSms:1,statusCode:0,statusDesc:Ok}
		
		ObjectMapper objectMapper = new ObjectMapper();

		try {
			objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
			resultBean = objectMapper.readValue(json, ResultBean.class);
		} catch (Exception ex) {
			if (ex.getMessage().contains("Unexpected character")) {
				resultBean = new ResultBean();
				resultBean.setStatusCode("-1");
				resultBean.setStatucDescription(json);				
			} else {
				throw new Exception("getResultBeanbyString Invalid String[" + json + "]");
			}
		}

		return resultBean;		
	}
	
	private String getSendOTPParam(OTPBean sendBean) throws Exception {
		StringBuilder params = null;

		try {
			params = getCredential(sendBean.getCompanyName());
			// Remembering where the credentials end lets the log line print only the parameters
			// after them.
			int credentialLength = params.length();
			params.append("&userId=").append(encodeParam(sendBean.getMobileTo()));
			// The validity sent to the gateway is the same per-company value used when looking up
			// existing requests, so both sides agree on expiry.
			params.append("&pinValidity=").append(PropBean.getOtpValidity(getExtByCompanyName(sendBean.getCompanyName())));
			//log without the credentials
			System.out.println("getSendOTPParam["+ params.substring(credentialLength) + "]");
		} catch (Exception e) {
			throw e;
		} 
		
		return params.toString();		
	}
	
	private String getVerifyOTPParam(VerifyBean verifyBean, String requestId) throws Exception {
		StringBuilder params = null;

		try {
			params = getCredential(verifyBean.getCompanyName());
			// The request id comes from the database and is appended as stored, without encoding;
			// only the pin is encoded.
			params.append("&requestId=").append(requestId);
			params.append("&otp=").append(encodeParam(verifyBean.getPin()));
			//log without the credentials and the pin
			System.out.println("params[&requestId="+ requestId + "]");
		} catch (Exception e) {
			throw e;
		} 
		
		return params.toString();		
	}

	private String getSmsParam(SmsBean smsBean) throws Exception {
		StringBuilder params = null;

		try {
			params = getCredential(smsBean.getCompanyName());
			int credentialLength = params.length();
			params.append("&srcAddr=").append(encodeParam(smsBean.getMobileFrom()));
			params.append("&dstAddr=").append(encodeParam(smsBean.getMobileTo()));
			params.append("&content=").append(encodeParam(smsBean.getContent()));			
			//log without the credentials
			System.out.println("params["+ params.substring(credentialLength) + "]");
		} catch (Exception e) {
			throw e;
		} 
		
		return params.toString();		
	}
	
	private String getSmsBulkParam(SmsBulkBean smsBean, String mobileNos) throws Exception {
		StringBuilder params = null;

		try {
			params = getCredential(smsBean.getCompanyName());
			int credentialLength = params.length();
			params.append("&srcAddr=").append(encodeParam(smsBean.getMobileFrom()));
			// mobileNos arrives already URL-encoded from sendBulkList, so encoding it again here
			// would double-encode the commas.
			params.append("&dstAddrs=").append(mobileNos);
			params.append("&content=").append(encodeParam(smsBean.getContent()));			
			//log without the credentials
			System.out.println("params["+ params.substring(credentialLength) + "]");
		} catch (Exception e) {
			throw e;
		} 
		
		return params.toString();		
	}	
	
	private String encodeParam(Object value) throws Exception {
		// String.valueOf turns null into the text "null", which is then encoded and sent as-is
		// rather than failing.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	
	private StringBuilder getCredential(String companyName) throws Exception {
		StringBuilder params = new StringBuilder();

		// Both values are looked up with the company suffix; only the secret is URL-encoded.
		params.append("apiKey=").append(PropBean.getApiKey(getExtByCompanyName(companyName)));
		params.append("&apiSecret=").append(URLEncoder.encode(PropBean.getApiSecret(getExtByCompanyName(companyName)), "UTF-8"));

		return params;
	}
	
	private String getOtpPrefix(Connection conn, String companyName) throws Exception {
		String prefix = null;
		
		try { 
			// Maps company names to id prefixes; a null name gets "OTP", and a name matching no
			// branch leaves the prefix null.
			if ((companyName == null) || (companyName.equalsIgnoreCase("BELRAVEL")) || 
					companyName.equalsIgnoreCase("ECOSWAY_USA_HK") || 
					companyName.equalsIgnoreCase("ECOSWAY")) {
				prefix = "OTP";
			} else if (companyName.equalsIgnoreCase("ECOSWAY_HK")) {
				prefix = "HK";
			} else if (companyName.equalsIgnoreCase("BELRAVEL_SG") || 
					companyName.equalsIgnoreCase("ECOSWAY_SG")) {
				prefix = "SG";
			} else if (companyName.equalsIgnoreCase("ECOSWAY_USA_BV") || 
					companyName.equalsIgnoreCase("ECOSWAY_BV")) {
				prefix = "AC";
			} else if (companyName.equalsIgnoreCase("BELRAVEL_BULK")) {
				prefix = "BULK";
			}
		} catch (Exception e) {
			throw new Exception("Invalid companyName[" + companyName + "]. " + e);
		}		
		
		return prefix;
	}
	
	private int getOtpKey(Connection conn, String companyName, int totalKey) throws Exception {
		int key = 0;
		
		try { 
			if ((companyName == null) || (companyName.equalsIgnoreCase("BELRAVEL")) || 
					companyName.equalsIgnoreCase("ECOSWAY_USA_HK")) {
				// Chooses both the key DAO and the sequence table per company; totalKey is how
				// many keys the caller will consume, 1 for single sends or the list size for bulk.
				// A name matching no branch returns 0.
				key = new KeyBelravelDao().getKeyNoByTableName(conn, totalKey, TABLE_OTP_INTERFACE);
			} else if (companyName.equalsIgnoreCase("ECOSWAY_HK")) {
				key = new KeyEBelravelDao().getKeyNoByTableName(conn, totalKey, TABLE_OTP_INTERFACE_HK);
			} else if (companyName.equalsIgnoreCase("ECOSWAY")) {
				key = new KeyEBelravelDao().getKeyNoByTableName(conn, totalKey, TABLE_OTP_INTERFACE);
			} else if (companyName.equalsIgnoreCase("BELRAVEL_SG")) {
				key = new KeyBelravelDao().getKeyNoByTableName(conn, totalKey, TABLE_OTP_INTERFACE_SG);
			} else if (companyName.equalsIgnoreCase("ECOSWAY_SG")) {
				key = new KeyEBelravelDao().getKeyNoByTableName(conn, totalKey, TABLE_OTP_INTERFACE_SG);
			} else if (companyName.equalsIgnoreCase("ECOSWAY_USA_BV")) {
				key = new KeyBelravelDao().getKeyNoByTableName(conn, totalKey, TABLE_OTP_INTERFACE_BV);
			} else if (companyName.equalsIgnoreCase("ECOSWAY_BV")) {
				key = new KeyEBelravelDao().getKeyNoByTableName(conn, totalKey, TABLE_OTP_INTERFACE_BV);
			} else if (companyName.equalsIgnoreCase("BELRAVEL_BULK")) {
				key = new KeyBelravelDao().getKeyNoByTableName(conn, totalKey, TABLE_OTP_INTERFACE_BULK);
			} 
		} catch (Exception e) {
			throw new Exception("getOtpKey : Invalid companyName[" + companyName + "]. " + e);
		}
		
		return key;
	}
	
	private String getOtpId(Connection conn, String companyName) throws Exception {
		// A single id is prefix plus one new key, for example "HK" and key 42 give "HK42".
		return getOtpPrefix(conn, companyName) + getOtpKey(conn, companyName, 1);
	}
	
	/**
	 * Yields the property suffix for per-company settings, for example "ECOSWAY_SG" gives
	 * ".belravel.sg"; null or unmatched names give an empty suffix.
	 */
	private String getExtByCompanyName(String companyName) {
		String ext = "";

		if (companyName != null) {
			if (companyName.equalsIgnoreCase("ECOSWAY_USA_HK") ||
				companyName.equalsIgnoreCase("ECOSWAY_HK")) {
				ext = ".usa.hk";
			} else if (companyName.equalsIgnoreCase("BELRAVEL_SG") ||
					companyName.equalsIgnoreCase("ECOSWAY_SG")) {
				ext = ".belravel.sg";
			} else if (companyName.equalsIgnoreCase("ECOSWAY_USA_BV") ||
					companyName.equalsIgnoreCase("ECOSWAY_BV")) {
				ext = ".usa.bv";
			} else if (companyName.equalsIgnoreCase("BELRAVEL_SG") ||
					companyName.equalsIgnoreCase("ECOSWAY_SG")) {
				ext = ".belravel.sg";
			} else if (companyName.equalsIgnoreCase("BELRAVEL_BULK")) {
				ext = ".belravel.bulk";
			} 
		}
		
		return ext;
	}
}
