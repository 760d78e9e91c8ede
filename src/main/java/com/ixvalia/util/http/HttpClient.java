package com.ixvalia.util.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClient {

	/** Percent-encodes one value of a query or form body in charset. */
	public static String encode(String value, String charset) {
		try {
			return URLEncoder.encode(String.valueOf(value), charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Sends data, already encoded (see encode), as the query string of a GET or as the form body of
	 * a POST. The head entries go out as request headers, and the reply is read in the charset that
	 * head names under "charset" (UTF-8 when none). A reply of any status is returned; only a failed
	 * connection throws. A null proxy means a direct connection.
	 */
	public static HttpResult doHttp(String url, String method, String data, Map<String, String> head, Proxy proxy) throws Exception {
		String charset = head != null && head.get("charset") != null ? head.get("charset") : "UTF-8";
		String query = data == null ? "" : data;
		boolean post = "POST".equalsIgnoreCase(method);
		if (!post && query.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
		conn.setRequestMethod(post ? "POST" : "GET");
		if (head != null) {
			for (Map.Entry<String, String> entry : head.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes(charset));
			out.close();
		}
		HttpResult result = new HttpResult();
		result.setResponseCode(conn.getResponseCode());
		InputStream in = result.getResponseCode() / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
		}
		result.setResult(new String(body.toByteArray(), charset));
		conn.disconnect();
		return result;
	}
}
