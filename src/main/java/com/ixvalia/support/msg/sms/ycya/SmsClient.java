/*
 * Sends one SMS to the ycya gateway as a GBK-encoded GET and reports the outcome both to an
 * optional callback and as a 1/0 return for SmsSendThread. A single static instance is created on
 * the first getInst call, and later calls get it back with the original URL and credentials. The
 * callback status is judged from the reply body against the message's smsId.
 */
package com.ixvalia.support.msg.sms.ycya;

import com.ixvalia.support.ICallback;
import com.ixvalia.support.msg.sms.SmsMsg;
import com.ixvalia.support.msg.sms.SmsResult;
import com.ixvalia.util.http.HttpClient;
import com.ixvalia.util.http.HttpResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SmsClient {
	private final Logger logger = Logger.getLogger(this.getClass());
	SmsSendThread sendThread = null;
	private String sn=null;
	private String pwd=null;
	private String serviceUrl=null;
	private static SmsClient sendClient = null;
	private SmsClient(){
	}
	
	public static SmsClient getInst(String url,String sn,String pwd){
		if(sendClient == null){
			sendClient = new SmsClient();	
			sendClient.setServiceUrl(url);
			sendClient.setSn(sn);
			sendClient.setPwd(pwd);
		}
		return sendClient; 
	}
	
	public int send(SmsMsg msg,ICallback callback){
		Map<String, String> head = new HashMap<String,String> (); 
		head.put("charset", "GBK");
		StringBuilder data = new StringBuilder();
		data.append("sn=").append(HttpClient.encode(this.getSn(), "GBK"));
		data.append("&pwd=").append(HttpClient.encode(this.getPwd(), "GBK"));
		// The signature is appended to the content before encoding, so both go out as one text.
		data.append("&content=").append(HttpClient.encode(msg.getContent() + msg.getSign(), "GBK"));
		// ext, stime and msgfmt are sent empty; Rrid carries the smsId, which is the value the
		// body is compared with below.
		data.append("&mobile=").append(HttpClient.encode(msg.getMobile(), "GBK")).append("&ext=&stime=&msgfmt=").append("&Rrid=").append(msg.getSmsId());
		 
		HttpResult result;
		try {   
			result = HttpClient.doHttp(this.getServiceUrl(), "GET", data.toString(), head, null); 
			// With no callback, no SmsResult is built and only the HTTP code decides the return
			// value.
			if(callback != null){
				SmsResult smsResult = new SmsResult();
				smsResult.setSendTime(new Date());
				smsResult.setResponseCode(result.getResponseCode());
				smsResult.setErrMsg(result.getResult()); //返回msgid即为成功
				// Exact string match: for smsId 42 only a body of exactly 42 gives status 0, and
				// any extra text or trailing newline gives status 1.
				if(result.getResult().equals(Long.toString(msg.getSmsId()))){
					smsResult.setStatus(0); 
				}else{
					smsResult.setStatus(1);
				}	
				callback.execute(smsResult);
				if(smsResult.getStatus()==0){
					SmsSendThread.removeCallback(msg);
				}
			}
			// The return value depends only on the HTTP code. A 200 reply with a non-matching body
			// still returns 1 and is not retried, so its callback is dropped too.
			if(result.getResponseCode() == 200){
				SmsSendThread.removeCallback(msg);
				logger.info(this.getLogStr(msg, result));
				return 1;
			}
			// A non-200 reply keeps the callback in the map so the retry reports again.
			logger.error(this.getLogStr(msg, result));
			return 0;
		} catch (Exception e) { 
			logger.error("短信发送异常:"+e.getMessage());
			// Code -1 and status 1 report the exception; returning 0 makes the send thread retry.
			if(callback != null){
				SmsResult smsResult = new SmsResult();
				smsResult.setSendTime(new Date()); 
				smsResult.setResponseCode(-1);
				smsResult.setErrMsg(e.getMessage());  
				smsResult.setStatus(1);
				callback.execute(smsResult);
			}
			e.printStackTrace();return 0;
		}
	}
	private String getLogStr(SmsMsg msg,HttpResult result){
		return String.format("推送消息[RespCode:%d,Alias:%s,Content:%s],msg_id(%s)", result.getResponseCode(),msg.getMobile(),msg.getContent(), result.getResult());
	}
	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	
}
