/*
 * Sends GET or form-encoded POST requests over HttpURLConnection and returns the body as a UTF-8
 * string. Both paths use read, which returns null for any status other than 200. Every exception
 * is printed and also turned into null, so null covers both network failures and non-200 statuses.
 * doPost2 behaves exactly like doPost.
 */
package com.pridavan.android_verify_app.common;

import com.pridavan.android_verify_app.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 表单方式(application/x-www-form-urlencoded, UTF-8)的 HTTP 请求;失败时返回 null
 */
public class HttpClientTool {

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 20000;

	private AppContext appContext;

	public HttpClientTool(AppContext appContext) {
		this.appContext = appContext;
	}

	public String doGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String doPost(List<NameValuePair> params, String url, String userAgent) {
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair pair : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Names and values are encoded separately, so '=' and '&' inside them cannot break
				// the pairs, e.g. a=1 and b="x y" give "a=1&b=x+y". A null value throws inside
				// encode, and the call then returns null.
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("User-Agent", userAgent);
			// getOutputStream opens the connection, so all headers must be set before it.
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String doPost2(List<NameValuePair> params, String url, String userAgent) {
		return doPost(params, url, userAgent);
	}

	private String read(HttpURLConnection conn) throws Exception {
		// Any status other than 200 is not read, including other 2xx codes.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		conn.disconnect();
		// The whole body is buffered in memory and decoded as UTF-8, whatever charset the response
		// declares.
		return out.toString("UTF-8");
	}
}
