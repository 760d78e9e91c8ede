/*
 * Runs a polling worker that drains a queue of SMS messages and posts each one through the
 * Ums86SmsClient singleton. A failed message is re-queued with a 10 second delay until five
 * failures end it with a status-1 callback. The queue, the callback map keyed by message and the
 * failure counts keyed by smsId are static, so all callers of setSmsMsg share them. setInitPara
 * has to run before run(): it fills the URL, sp code, login and password that the first getInst
 * call fixes into the client, and it registers this object with MsgUtil.
 */
package com.ixvalia.support.msg.sms.ums86;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.leyicat.util.SecurityUtil;
import com.ixvalia.support.ICallback;
import com.ixvalia.support.MsgUtil;
import com.ixvalia.support.msg.MsgClient;
import com.ixvalia.support.msg.sms.SmsMsg;
import com.ixvalia.support.msg.sms.SmsResult;

import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class Ums86SendThread implements Runnable,MsgClient {
	private final Logger logger = Logger.getLogger(this.getClass());
	private static Queue<SmsMsg>sSmsMsgQueue = new ConcurrentLinkedQueue<SmsMsg>();
	private static Map<SmsMsg,ICallback> sCallbackMap = new ConcurrentHashMap<SmsMsg,ICallback>();
	//smsId -> 失败次数
	private static Map<Long,Integer> failMsg = new ConcurrentHashMap<Long,Integer>();
	private String initPara;
	private String serviceUrl;
	private String spCode;
	private String sn;
	private String pwd;
	
	public void run(){
		while(!Thread.currentThread().isInterrupted()){
			// Idle wait of 1.5 s; an interrupt sets the flag again so the loop condition stops the
			// thread.
			if(sSmsMsgQueue.isEmpty()){
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				continue;
			}
			SmsMsg msg = sSmsMsgQueue.poll();
			Integer sendTimes = failMsg.get(msg.getSmsId());
			sendTimes = sendTimes == null?0:sendTimes;
			// Counts rise 1 to 5 on successive failures, so the sixth poll of a message lands here
			// instead of sending.
			if(sendTimes >=5){
				SmsResult smsResult = new SmsResult();
				smsResult.setSendTime(new Date());
				smsResult.setResponseCode(-1);
				smsResult.setErrMsg(String.format("SMS Err:max send times[times:%d,id:%d,content:%s]",sendTimes,msg.getSmsId(),msg.getContent()));
				smsResult.setStatus(1);
				ICallback callback = sCallbackMap.get(msg);
				if(callback != null){
					callback.execute(smsResult);
				}
				sCallbackMap.remove(msg);
				failMsg.remove(msg.getSmsId());
				continue;
			}
			// A failed message comes back with a 10000 ms delay, so each retry blocks this single
			// worker for 10 s and holds up every other queued message.
			if(msg.getDelay()>0){
				try {
					Thread.sleep(msg.getDelay());
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
			// send returns 0 for a non-200 reply, a result other than 0, or an exception, and 1 on
			// success; a failure bumps the count and puts the message at the tail of the queue.
			if(Ums86SmsClient.getInst(serviceUrl,spCode, sn, pwd).send(msg,sCallbackMap.get(msg))==0){
				msg.setDelay(10000);
				sendTimes++;
				failMsg.put(msg.getSmsId(), sendTimes);
				sSmsMsgQueue.add(msg);
			}else if(sendTimes>0){
				failMsg.remove(msg.getSmsId());
			}
			// Pause between sends, so at most one send goes out every 1.5 s plus any message
			// delay.
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}
	public String getServiceUrl() {
		return serviceUrl;
	}
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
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
	public static void setSmsMsg(SmsMsg msg){
		sSmsMsgQueue.add(msg);
	}
	/**
	 * The callback is stored against the message object, so later lookups rely on SmsMsg equals
	 * and hashCode; the null check matters because ConcurrentHashMap rejects null values.
	 */
	public static void setSmsMsg(SmsMsg msg,ICallback callback){
		sSmsMsgQueue.add(msg);
		if(callback != null){
			sCallbackMap.put(msg, callback);
		}
	}
	public static void removeCallback(SmsMsg msg){
		sCallbackMap.remove(msg);
	}
	public String getInitPara() {
		return initPara;
	}
	public void setInitPara(String initPara) {
		this.initPara = initPara;
		// Decrypted with the class's simple name as the key argument and parsed as JSON with keys
		// url, sn, pwd and spCode; the field keeps the encrypted text.
		initPara = SecurityUtil.AESDecrypt(this.initPara, this.getClass().getSimpleName());
		JSONObject json = JSON.parseObject(initPara);  
		this.setServiceUrl(json.getString("url"));
		this.setSn(json.getString("sn"));
		this.setPwd(json.getString("pwd"));
		this.setSpCode(json.getString("spCode"));
		
		MsgUtil.setSmsMsgClient(this);
		logger.info("ycya sms参数初始化完成");
	}
	@Override
	public void sendMsg(Object msg, ICallback callback) {
		// Goes to the static queue, so it does not matter which instance receives the call.
		this.setSmsMsg((SmsMsg)msg, callback);
	}
	public static void main(String[] args) {
		System.out.println(Ums86SendThread.class.getSimpleName());
	}
	public String getSpCode() {
		return spCode;
	}
	public void setSpCode(String spCode) {
		this.spCode = spCode;
	}
	
}
