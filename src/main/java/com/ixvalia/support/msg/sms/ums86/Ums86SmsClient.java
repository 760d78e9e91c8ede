/*
 * Posts one SMS to the Ums86 gateway as a GBK form-encoded POST and turns the reply into an
 * SmsResult for the callback and a 1/0 return. Ums86SendThread uses that return to decide whether
 * to retry. A single static instance is created on the first getInst call, and later calls return
 * it unchanged whatever their arguments. Success is a 200 reply whose body has result=0, and only
 * then is the callback removed from the send thread's map.
 */
package com.ixvalia.support.msg.sms.ums86;

import com.ixvalia.support.ICallback;
import com.ixvalia.support.msg.sms.SmsMsg;
import com.ixvalia.support.msg.sms.SmsResult;
import com.ixvalia.util.http.HttpClient;
import com.ixvalia.util.http.HttpResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Ums86SmsClient {
	private final Logger logger = Logger.getLogger(this.getClass());
	
	Ums86SendThread sendThread = null;
	private String spCode=null;
	private String sn=null;
	private String pwd=null;
	private String serviceUrl=null;
	private static Ums86SmsClient sendClient = null;
	private Ums86SmsClient(){
	}
	
	public static Ums86SmsClient getInst(String url,String spCode,String sn,String pwd){
		if(sendClient == null){
			sendClient = new Ums86SmsClient();	
			sendClient.setServiceUrl(url);
			sendClient.setSpCode(spCode);
			sendClient.setSn(sn);
			sendClient.setPwd(pwd);
		} 
		return sendClient; 
	}
	
	public int send(SmsMsg msg,ICallback callback){
		Map<String, String> head = new HashMap<String,String> (); 
		head.put("charset", "GBK");
		StringBuilder data = new StringBuilder();
		// Credentials, content and mobile are each GBK-encoded; SerialNumber is the numeric smsId,
		// and f=0 is sent as written.
		data.append("SpCode=").append(HttpClient.encode(this.getSpCode(), "GBK")).append("&LoginName=").append(HttpClient.encode(this.getSn(), "GBK"));
		data.append("&Password=").append(HttpClient.encode(this.getPwd(), "GBK")).append("&MessageContent=").append(HttpClient.encode(msg.getContent(), "GBK"));
		data.append( "&UserNumber=").append(HttpClient.encode(msg.getMobile(), "GBK")).append("&SerialNumber=").append(msg.getSmsId());
		data.append( "&f=0");
		 
		HttpResult result;
		try {   
			// Exceptions from the request, the reply parsing or the callback all land in the
			// catch.
			result = HttpClient.doHttp(this.getServiceUrl(), "POST", data.toString(), head, null); 
			logger.info(this.getLogStr(msg, result));
				// Built before the code check but delivered only for a 200 reply; a non-200 reply
				// reaches no callback and returns 0.
				SmsResult smsResult = new SmsResult();
				smsResult.setSendTime(new Date());
				smsResult.setResponseCode(result.getResponseCode());
				smsResult.setErrMsg(result.getResult()); 
				if(result.getResponseCode() == 200 ){ 
					// 响应格式 key1=value1&key2=value2，result=0 表示成功
					Map<String,String> map = new HashMap<String,String>();
					// Each item must contain '='; its value may be empty. An item without '=', or a
					// reply lacking result, throws, and the catch below reports that as code -1.
					String[] items = result.getResult().split("&");
					for(String item : items){
						// A limit of 2 keeps any later '=' in the value: k=a=b maps k to a=b.
						String[] keyValue = item.split("=", 2);
						map.put(keyValue[0], keyValue[1]);
					}
					// Anything other than the exact string 0 is a failure, for example result=1 or
					// an empty result=.
					if(map.get("result").equals("0")){
						smsResult.setStatus(0); 
					}else{
						smsResult.setStatus(1);
					}	
					// Runs on every 200 reply, failed ones included, so a retried message can
					// invoke its callback once per attempt.
					if(callback != null){
						callback.execute(smsResult);
					}
					// On success the callback leaves the map before 1 is returned; on failure it
					// stays there for the next attempt.
					if(smsResult.getStatus()==0){
						Ums86SendThread.removeCallback(msg);
						return 1;
					}
					return 0;
				}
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
		// Logs the HTTP code, mobile, content and raw reply body.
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
	public String getSpCode() {
		return spCode;
	}
	public void setSpCode(String spCode) {
		this.spCode = spCode;
	}
	
}
