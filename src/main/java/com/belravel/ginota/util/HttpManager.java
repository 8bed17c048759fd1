/*
 * Sends an HTTP GET to url with params appended after '?' and returns the response body decoded as
 * UTF-8.
 */
package com.belravel.ginota.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpManager {
	public String httpGet(String url, String params) throws Exception {
		HttpURLConnection conn = null;

		try {
			// params are appended as given, so the caller must URL-encode them.
			conn = (HttpURLConnection) new URL(url + "?" + params).openConnection();
			// For HTTP error statuses, getInputStream throws, so the error surfaces as "httpGet :
			// Error" rather than as a returned body.
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (Exception e) {
			throw new Exception("httpGet : Error :" + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
