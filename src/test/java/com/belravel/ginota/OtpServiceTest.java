/*
 * JUnit 5 tests that drive OtpService end to end against GinotaServer, started on port 18089 in
 * the same JVM, and an in-memory Derby database built by Example.getConnection. The connection,
 * the server and GinotaServer.inbox are static and shared by every test. Rows and inbox entries
 * therefore pile up across tests, and each test checks only the IDs it created itself. Many
 * assertions fix the service's expected status codes, such as "-2", "-3" and "-4", and its ID
 * prefixes.
 */
package com.belravel.ginota;

import static org.junit.jupiter.api.Assertions.*;

import com.belravel.ginota.bean.OTPBean;
import com.belravel.ginota.bean.ResultBean;
import com.belravel.ginota.bean.SmsBean;
import com.belravel.ginota.bean.SmsBulkBean;
import com.belravel.ginota.bean.SmsBulkDetailBean;
import com.belravel.ginota.bean.VerifyBean;
import com.belravel.ginota.service.OtpService;
import com.sun.net.httpserver.HttpServer;

import ginota.GinotaServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OtpServiceTest {
	/**
	 * MOBILE is also the first number that bulk() generates, so a bulk send overwrites MOBILE's
	 * inbox entry.
	 */
	static final String MOBILE = "6591234567";
	static Connection conn;
	static HttpServer gateway;
	OtpService service = new OtpService();

	@BeforeAll
	static void start() throws Exception {
		gateway = GinotaServer.start(18089);
		// memory:otp is a Derby in-memory database that is gone when the JVM ends. Because it
		// starts empty, getConnection always runs schema.sql here.
		conn = Example.getConnection("jdbc:derby:memory:otp;create=true");
	}

	@AfterAll
	static void stop() throws Exception {
		gateway.stop(0);
		conn.close();
	}

	ResultBean sendOTP(String companyName) throws Exception {
		OTPBean bean = new OTPBean();
		bean.setMobileTo(MOBILE);
		bean.setCompanyName(companyName);
		return service.sendOTP(conn, bean);
	}

	VerifyBean verifyBean(String otpId, String pin) {
		VerifyBean bean = new VerifyBean();
		bean.setOtpId(otpId);
		bean.setPin(pin);
		bean.setOrderId("ORD-" + otpId);
		return bean;
	}

	ResultSet row(String otpId) throws Exception {
		// Leaves the result set on the matching row, so callers read columns from it directly. The
		// assertion fails the test when no row exists.
		ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM OTP_INTERFACE WHERE OTP_ID='" + otpId + "'");
		assertTrue(rs.next(), "row " + otpId);
		return rs;
	}

	String pin() {
		// Reads the PIN from the last text delivered to MOBILE, so it must be called right after
		// sendOTP, before any other send to that number.
		return GinotaServer.inbox.get(MOBILE).replace("Your OTP is ", "");
	}

	@Test
	void sendOTP() throws Exception {
		ResultBean result = sendOTP("BELRAVEL");
		assertEquals("0", result.getStatusCode());
		// For company BELRAVEL, the OTP ID is expected to start with "OTP".
		assertTrue(result.getOtpId().startsWith("OTP"));
		ResultSet rs = row(result.getOtpId());
		assertEquals(result.getRequestId(), rs.getString("REQUEST_ID"));
		assertEquals(1, rs.getInt("TOTAL_SMS"));
	}

	@Test
	void verifyPin() throws Exception {
		String otpId = sendOTP("BELRAVEL").getOtpId();
		assertEquals("0", service.verifyPin(conn, verifyBean(otpId, pin())).getStatusCode());
		// verifyPin is expected to store the request's order ID, here "ORD-" plus the OTP ID, in
		// ORDER_ID.
		assertEquals("ORD-" + otpId, row(otpId).getString("ORDER_ID"));
	}

	@Test
	void updateUsedPin() throws Exception {
		String otpId = sendOTP("BELRAVEL").getOtpId();
		assertEquals("0", service.updateUsedPin(conn, verifyBean(otpId, null)).getStatusCode());
		// An OTP ID with no row is expected to answer "-4".
		assertEquals("-4", service.updateUsedPin(conn, verifyBean("UNKNOWN", null)).getStatusCode());
	}

	@Test
	void sendSms() throws Exception {
		SmsBean bean = new SmsBean();
		bean.setMobileTo(MOBILE);
		bean.setMobileFrom("BELRAVEL");
		// The '&' checks that the content arrives intact, because an unencoded '&' would end the
		// parameter inside the query string.
		bean.setContent("Hello & welcome");
		ResultBean result = service.sendSms(conn, bean);
		assertEquals("0", result.getStatusCode());
		assertEquals("Hello & welcome", GinotaServer.inbox.get(MOBILE));
		assertEquals(result.getRequestId(), row(result.getOtpId()).getString("REQUEST_ID"));
	}

	SmsBulkBean bulk(int count, String transactionCode) {
		SmsBulkBean bulk = new SmsBulkBean();
		bulk.setCompanyName("BELRAVEL_BULK");
		bulk.setContent("Sale");
		bulk.setTransactionCode(transactionCode);
		bulk.setDetailList(new ArrayList<SmsBulkDetailBean>());
		// Counts up from MOBILE until count entries exist. For count 3 this gives 6591234567,
		// 6591234568 and 6591234569, with references REF plus each number.
		for (long mobile = 6591234567L; bulk.getDetailList().size() < count; mobile++) {
			SmsBulkDetailBean detail = new SmsBulkDetailBean();
			detail.setMobileTo(String.valueOf(mobile));
			detail.setShopperRefNo("REF" + mobile);
			bulk.getDetailList().add(detail);
		}
		return bulk;
	}

	@Test
	void sendBulkSms() throws Exception {
		SmsBulkBean bulk = bulk(3, "TRX1");
		List<ResultBean> results = service.sendBulkSms(conn, bulk);
		assertEquals(3, results.size());
		for (ResultBean result : results) {
			assertEquals("0", result.getStatusCode());
			// Each result is matched to its detail by dstAddr equal to mobileTo. The test expects
			// sendBulkSms to have set the OTP ID on the caller's own detail beans.
			SmsBulkDetailBean detail = bulk.getDetailList().stream().filter(d -> d.getMobileTo().equals(result.getDstAddr())).findFirst().get();
			assertTrue(detail.getOtpId().startsWith("BULK"));
			ResultSet rs = row(detail.getOtpId());
			assertEquals(result.getDstAddr(), rs.getString("MOBILE"));
			assertEquals("TRX1", rs.getString("TRX_CODE"));
			assertEquals("REF" + result.getDstAddr(), rs.getString("SHOPPER_REF_NO"));
			assertEquals(result.getRequestId(), rs.getString("REQUEST_ID"));
		}
		// Each of the three recipients must have received a different OTP ID.
		assertEquals(3, bulk.getDetailList().stream().map(SmsBulkDetailBean::getOtpId).distinct().count());
	}

	@Test
	void bulkSendsEvery2000NumbersAndTheRest() throws Exception {
		// 2001 numbers are one full group of 2000 plus a remainder of 1. The count query checks
		// that every row, including the remainder, got a REQUEST_ID.
		assertEquals(2001, service.sendBulkSms(conn, bulk(2001, "TRX2001")).size());
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM OTP_INTERFACE WHERE TRX_CODE='TRX2001' AND REQUEST_ID IS NOT NULL");
		rs.next();
		assertEquals(2001, rs.getInt(1));
	}

	@Test
	void numberOutsideAllowListSendsNothing() throws Exception {
		OTPBean otp = new OTPBean();
		otp.setMobileTo("6500000000");
		SmsBean sms = new SmsBean();
		sms.setMobileTo("6500000000");
		// The expected descriptions must match the service's text exactly as written.
		assertEquals("No OTP will be send", service.sendOTP(conn, otp).getStatucDescription());
		assertEquals("No SMS will be send", service.sendSms(conn, sms).getStatucDescription());
		assertNull(GinotaServer.inbox.get("6500000000"));
	}

	@Test
	void validOtpIdAnswersMinus2AndSendsNoSecondPin() throws Exception {
		OTPBean bean = new OTPBean();
		bean.setMobileTo(MOBILE);
		bean.setOtpId(sendOTP("BELRAVEL").getOtpId());
		// Clearing the inbox makes the final null check prove that the second call sent no new
		// PIN.
		GinotaServer.inbox.remove(MOBILE);
		ResultBean result = service.sendOTP(conn, bean);
		assertEquals("-2", result.getStatusCode());
		assertNotNull(result.getCreateDatetime());
		assertNull(GinotaServer.inbox.get(MOBILE));
	}

	@Test
	void wrongOrExpiredPinIsRefused() throws Exception {
		String otpId = sendOTP("BELRAVEL").getOtpId();
		String pin = pin();
		// Adding 1 modulo 1000000 always gives a different six-digit PIN: "999999" becomes
		// "000000" and "012345" becomes "012346".
		String wrongPin = String.format("%06d", (Integer.parseInt(pin) + 1) % 1000000);
		assertNotEquals("0", service.verifyPin(conn, verifyBean(otpId, wrongPin)).getStatusCode());
		// Backdating CREATE_DATETIME by 301 seconds is expected to push the row out of the
		// validity window, so even the correct PIN then answers "-3".
		conn.createStatement().executeUpdate("UPDATE OTP_INTERFACE SET CREATE_DATETIME={fn TIMESTAMPADD(SQL_TSI_SECOND, -301, CURRENT TIMESTAMP)} WHERE OTP_ID='" + otpId + "'");
		assertEquals("-3", service.verifyPin(conn, verifyBean(otpId, pin)).getStatusCode());
	}

	@Test
	void companyPicksPrefixAndKeyTable() throws Exception {
		String belravel = sendOTP("BELRAVEL").getOtpId();
		// BELRAVEL and ECOSWAY are both expected to give the OTP prefix but different IDs, while
		// the _SG and _HK companies are expected to give the SG and HK prefixes.
		String ecosway = sendOTP("ECOSWAY").getOtpId();
		assertTrue(ecosway.startsWith("OTP"));
		assertNotEquals(belravel, ecosway);
		assertTrue(sendOTP("BELRAVEL_SG").getOtpId().startsWith("SG"));
		assertTrue(sendOTP("ECOSWAY_HK").getOtpId().startsWith("HK"));
	}
}
