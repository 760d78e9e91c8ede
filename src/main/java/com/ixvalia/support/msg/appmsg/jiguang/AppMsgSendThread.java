/*
 * Background worker that drains a static queue of app messages and sends each one through the
 * AppMsgClient singleton, retrying failures. The queue, the callback map and the failure counts
 * are static, so every instance and every enqueuer share them. setAppMsg and sendMsg add work, and
 * run consumes it. Credentials come from setInitPara or the setters and must be in place before
 * the first send, because AppMsgClient keeps the first values it sees.
 */
package com.ixvalia.support.msg.appmsg.jiguang;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.leyicat.util.SecurityUtil;
import com.ixvalia.support.ICallback;
import com.ixvalia.support.MsgUtil;
import com.ixvalia.support.msg.MsgClient;
import com.ixvalia.support.msg.appmsg.AppMsg;
import com.ixvalia.support.msg.appmsg.AppMsgResult;

import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class AppMsgSendThread implements Runnable, MsgClient {

    private final Logger logger = Logger.getLogger(this.getClass());

    private static Queue<AppMsg> appMsgCache =
            new ConcurrentLinkedQueue<AppMsg>();
    /**
     * Keyed by the message object, so lookups depend on AppMsg's equals and hashCode; an equal
     * message queued later shares the entry.
     */
    private static Map<AppMsg,ICallback> callbackCache =
            new ConcurrentHashMap<AppMsg,ICallback>();
    /**
     * Counts failed attempts per message across passes; an absent entry means none yet.
     */
    private static Map<AppMsg,Integer> failMsg =
            new ConcurrentHashMap<AppMsg, Integer>();

    private String initPara; //AES加密的JSON：secret,appKey,product
    private String secret;
    private String appKey;
    private boolean isProduct = false;

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted())
        {
            // Polls every 1.5 seconds while idle; an interrupt during any sleep sets the flag
            // again so the loop exits.
            if(appMsgCache.isEmpty()){
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                continue;
            }

            AppMsg msg = appMsgCache.poll();

            Integer sendTimes = failMsg.get(msg);
            sendTimes = sendTimes == null ? 0 : sendTimes;

            // Each failing pass adds 2 attempts (the first send, then one retry after 5 seconds),
            // so passes 1 to 100 bring the count to 200. The 101st poll then gives up, reports
            // failure and drops the callback and the count.
            if(sendTimes>=200){
                AppMsgResult amr = new AppMsgResult();
                amr.setSendTime(new Date());
                amr.setResponseCode(-1);
                amr.setErrMsg(String.format("Err:max send times[times:%d,Title:%s]",sendTimes,msg.getTitle()));
                amr.setStatus(1);

                ICallback callback = callbackCache.get(msg);
                if(callback != null){
                    callback.execute(amr);
                }

                callbackCache.remove(msg);
                failMsg.remove(msg);
                continue;
            }

            // The cached callback, possibly null, is handed to send, which removes it from the
            // cache on success.
            int result = AppMsgClient.getInst(secret,appKey,isProduct).send(msg, callbackCache.get(msg));

            if(result==0){ //发送失败时，再发送一次
                failMsg.put(msg,++sendTimes);

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                result = AppMsgClient.getInst(secret,appKey,isProduct).send(msg, callbackCache.get(msg));

                if(result==0){ //还是失败，再放到队列后面重发
                    // Requeuing at the tail lets other messages go before this one is retried.
                    appMsgCache.add(msg);
                    failMsg.put(msg,++sendTimes);
                }else{
                    if(sendTimes>0){
                        failMsg.remove(msg);
                    }
                }
            }else{
                if(sendTimes>0){
                    failMsg.remove(msg);
                }
            }

            // A half-second pause between messages paces the calls to the push service.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Queues without a callback, though a callback already cached for an equal message still
     * applies.
     */
    public static void setAppMsg(AppMsg msg)
    {
        appMsgCache.add(msg);
    }

    /**
     * Queuing an equal message again replaces its callback; a null callback registers none.
     */
    public static void setAppMsg(AppMsg msg,ICallback callback)
    {
        appMsgCache.add(msg);
        if(callback != null){
            callbackCache.put(msg, callback);
        }
    }

    public static void removeCallback(AppMsg msg){
        callbackCache.remove(msg);
    }

    /**
     * Casts without checking, so a non-AppMsg argument throws ClassCastException; otherwise it
     * behaves like the two-argument setAppMsg.
     */
    @Override
    public void sendMsg(Object msg, ICallback callback) {
        appMsgCache.add((AppMsg)msg);
        if(callback != null){
            callbackCache.put((AppMsg)msg, callback);
        }
    }

    public String getInitPara() {
        return initPara;
    }

    public void setInitPara(String initPara) {
        this.initPara = initPara;

        // The field keeps the encrypted text; only the parameter is replaced by the decrypted
        // JSON, which is decrypted with the class's simple name as the key.
        initPara = SecurityUtil.AESDecrypt(this.initPara, getClass().getSimpleName());

        JSONObject json = JSON.parseObject(initPara);

        this.setSecret(json.getString("secret"));
        this.setAppKey(json.getString("appKey"));
        // Production mode is set only for the string "1"; a missing product field makes equals
        // throw NullPointerException.
        this.setProduct(json.getString("product").equals("1"));

        // Makes MsgUtil.sendAppMsg queue onto this shared queue.
        MsgUtil.setAppMsgClient(this);

        logger.info("ycya sms参数初始化完成");
    }

    public boolean isProduct() {
        return isProduct;
    }

    public void setProduct(boolean isProduct) {
        this.isProduct = isProduct;
    }
}
