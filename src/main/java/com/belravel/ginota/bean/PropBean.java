/*
 * Gives static access to settings loaded once from /ginota.properties on the classpath. A missing
 * file reaches prop.load as null and fails class initialisation, so the first use throws
 * ExceptionInInitializerError. Getters that take ext append it to the base key: with ext "X",
 * getApiKey reads ginota.api.keyX.
 */
package com.belravel.ginota.bean;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class PropBean {
	private static final Properties prop = new Properties();

	static {
		try (InputStream in = PropBean.class.getResourceAsStream("/ginota.properties")) {
			prop.load(in);
		} catch (Exception e) {
			throw new RuntimeException("PropBean : Error :" + e);
		}
	}

	public static String getSendURL() {
		return prop.getProperty("ginota.send.url");
	}

	public static String getVerifyURL() {
		return prop.getProperty("ginota.verify.url");
	}

	public static String getSmsURL() {
		return prop.getProperty("ginota.sms.url");
	}

	public static String getBulkSmsURL() {
		return prop.getProperty("ginota.bulk.sms.url");
	}

	public static List<String> getAllowList() {
		String allowList = prop.getProperty("ginota.allow.list");
		// The split does no trimming, so "a, b" gives "a" and " b". An absent key gives null, not
		// an empty list.
		return (allowList == null) ? null : Arrays.asList(allowList.split(","));
	}

	public static String getApiKey(String ext) {
		return prop.getProperty("ginota.api.key" + ext);
	}

	public static String getApiSecret(String ext) {
		return prop.getProperty("ginota.api.secret" + ext);
	}

	public static int getOtpValidity(String ext) {
		// parseInt throws NumberFormatException when the key is absent or its value is not an
		// integer.
		return Integer.parseInt(prop.getProperty("ginota.otp.validity" + ext));
	}
}
