/*
 * Command-line entry point that opens an embedded Derby database and creates its schema from
 * /schema.sql on first use. It then reads a method name and a JSON bean from the arguments, calls
 * the matching OtpService method on the shared connection, and prints the result as JSON.
 */
package com.belravel.ginota;

import com.belravel.ginota.bean.OTPBean;
import com.belravel.ginota.bean.SmsBean;
import com.belravel.ginota.bean.SmsBulkBean;
import com.belravel.ginota.bean.VerifyBean;
import com.belravel.ginota.service.OtpService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

//The caller's part: java com.belravel.ginota.Example <method> '<json bean>'
public class Example {
	//opens the database and creates the tables when OTP_INTERFACE is missing
	public static Connection getConnection(String url) throws Exception {
		Connection conn = null;

		try {
			conn = DriverManager.getConnection(url);
			// The schema runs only when the OTP_INTERFACE table is absent, so a database that
			// already has it is left as it is.
			if (!conn.getMetaData().getTables(null, null, "OTP_INTERFACE", null).next()) {
				try (Statement stmt = conn.createStatement()) {
					// The script is split on every ';', so a statement in schema.sql must not
					// contain a semicolon inside it. Blank pieces, such as the text after the last
					// ';', are skipped.
					for (String sql : new String(Example.class.getResourceAsStream("/schema.sql").readAllBytes(), "UTF-8").split(";")) {
						if (!sql.isBlank()) {
							stmt.execute(sql);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new Exception("getConnection : Error :" + e);
		}

		return conn;
	}

	public static void main(String[] args) throws Exception {
		OtpService service = new OtpService();
		ObjectMapper mapper = new ObjectMapper();
		Object result = null;

		// create=true lets Derby create ginotadb on the first run. Try-with-resources closes the
		// connection after the result is printed or an error is thrown.
		try (Connection conn = getConnection("jdbc:derby:ginotadb;create=true")) {
			// With no arguments, args[0] fails and the failure surfaces as "main : Error". An
			// unrecognised method name leaves result null, so Jackson prints null.
			if (args[0].equals("sendOTP")) {
				result = service.sendOTP(conn, mapper.readValue(args[1], OTPBean.class));
			} else if (args[0].equals("verifyPin")) {
				result = service.verifyPin(conn, mapper.readValue(args[1], VerifyBean.class));
			} else if (args[0].equals("updateUsedPin")) {
				result = service.updateUsedPin(conn, mapper.readValue(args[1], VerifyBean.class));
			} else if (args[0].equals("sendSms")) {
				result = service.sendSms(conn, mapper.readValue(args[1], SmsBean.class));
			} else if (args[0].equals("sendBulkSms")) {
				result = service.sendBulkSms(conn, mapper.readValue(args[1], SmsBulkBean.class));
			}
			System.out.println(mapper.writeValueAsString(result));
		} catch (Exception e) {
			throw new Exception("main : Error :" + e);
		}
	}
}
