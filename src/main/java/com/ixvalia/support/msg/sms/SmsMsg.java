/*
 * Holds one text message for an SMS gateway: the caller's id, the text, the target mobile, a sign
 * and a delay in milliseconds. The fields are plain, and no value is checked here.
 */
package com.ixvalia.support.msg.sms;

public class SmsMsg {
	private long smsId;
	private String content;
	private String mobile;
	private String sign;	//签名，追加在内容之后
	private int delay;	//重发前等待的毫秒数
	public long getSmsId() {
		return smsId;
	}
	public void setSmsId(long smsId) {
		this.smsId = smsId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public int getDelay() {
		return delay;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}
}
