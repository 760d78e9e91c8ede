/*
 * Carries the outcome of one SMS send attempt to a callback: when it happened, a response code,
 * the reply body or error text, and a status flag that decides success.
 */
package com.ixvalia.support.msg.sms;

import java.io.Serializable;
import java.util.Date;

public class SmsResult {
	/**
	 * Holds the HTTP status of the gateway reply, or -1 when the send threw or the retry limit was
	 * reached.
	 */
	private int ResponseCode;
	private String errMsg;
	private Date sendTime;
	private long smsId;
	private int status;  //0：成功，1：失败
	private Serializable ref;
	public String getErrMsg() {
		return errMsg;
	}
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	public int getResponseCode() {
		return ResponseCode;
	}
	public void setResponseCode(int responseCode) {
		ResponseCode = responseCode;
	}
	public Date getSendTime() {
		return sendTime;
	}
	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}
	public long getSmsId() {
		return smsId;
	}
	public void setSmsId(long smsId) {
		this.smsId = smsId;
	}
	public Serializable getRef() {
		return ref;
	}
	public void setRef(Serializable ref) {
		this.ref = ref;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	} 
	
}
