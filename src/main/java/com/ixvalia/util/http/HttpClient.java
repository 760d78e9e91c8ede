package com.ixvalia.util.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClient {

	/**
	 * Sends data as the query string of a GET, or as the form body of a POST. Each value in data is
	 * percent-encoded in the charset that head names under "charset" (UTF-8 when none), and the head
	 * entries go out as request headers. A reply of any status is returned; only a failed
	 * connection throws. A null proxy means a direct connection.
	 */
	public static HttpResult doHttp(String url, String method, String data, Map<String, String> head, Proxy proxy) throws Exception {
		String charset = head != null && head.get("charset") != null ? head.get("charset") : "UTF-8";
		StringBuilder query = new StringBuilder();
		for (String item : data == null ? new String[0] : data.split("&")) {
			int eq = item.indexOf('=');
			if (query.length() > 0) {
				query.append('&');
			}
			if (eq < 0) {
				query.append(item);
			} else {
				query.append(item, 0, eq + 1).append(URLEncoder.encode(item.substring(eq + 1), charset));
			}
		}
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
			out.write(query.toString().getBytes(charset));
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
