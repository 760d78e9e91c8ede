/*
 * Pairs the HTTP status code with the reply body that HttpClient.doHttp read as text.
 */
package com.ixvalia.util.http;

public class HttpResult {
	private int responseCode;
	private String result;	//响应内容
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
}
