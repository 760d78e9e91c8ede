/*
 * Builds a JPush notification from an AppMsg and sends it synchronously, reporting each attempt to
 * an optional callback and through log4j. The single instance comes from getInst, and the
 * underlying JPushClient is created on the first send and then shared. send returns 1 on success
 * and 0 on any failure, and AppMsgSendThread uses that value to decide whether to retry. On
 * success send also drops the message's callback from that thread's cache. main shows the intended
 * use: start the send thread, then queue messages on it.
 */
package com.ixvalia.support.msg.appmsg.jiguang;

import cn.jiguang.common.resp.APIConnectionException;
import cn.jiguang.common.resp.APIRequestException;
import cn.jpush.api.JPushClient;
import cn.jpush.api.push.PushResult;
import cn.jpush.api.push.model.Options;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;
import cn.jpush.api.push.model.notification.AndroidNotification;
import cn.jpush.api.push.model.notification.IosNotification;
import cn.jpush.api.push.model.notification.Notification;

import com.ixvalia.support.ICallback;
import com.ixvalia.support.msg.appmsg.AppMsg;
import com.ixvalia.support.msg.appmsg.AppMsgResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 按推送内容调用极光进行推送
 *
 */
public class AppMsgClient {

    private final Logger logger = Logger.getLogger(this.getClass());
    AppMsgSendThread amst = null;
    /**
     * Static and created once, so the credentials in effect at the first send are used for every
     * later send.
     */
    private static JPushClient jpush = null;
    private String secret = null;
    private String appKey = null;
    private boolean isProduct; //是否为极光正式服务器，进行iOs证书的使用
    /**
     * Private, so instances come only from getInst.
     */
    private AppMsgClient(){};
    private static AppMsgClient sendClient = null;

    /**
     * Lazy singleton: the arguments apply only on the first call; later calls return the same
     * instance and ignore theirs.
     */
    public static AppMsgClient getInst(String secret, String appKey, boolean isProduct){
        if(sendClient==null){
            sendClient = new AppMsgClient();
            sendClient.setSecret(secret);
            sendClient.setAppKey(appKey);
            sendClient.setProduct(isProduct);
        }
        return sendClient;
    }

    /**
     * Returns 1 only when JPush reports an OK result; a non-OK response or either exception
     * returns 0. The callback runs once per call, so a message retried by AppMsgSendThread reports
     * every attempt, failed ones included.
     */
    public int send(AppMsg msg,ICallback callback){
        if(jpush==null){
            jpush = new JPushClient(secret, appKey);
        }

        try {
            PushResult result = jpush.sendPush(buildPushObject_android_and_ios(msg));

            if(callback!=null)
            {
                AppMsgResult amr = new AppMsgResult();
                amr.setSendTime(new Date());
                amr.setResponseCode(result.getResponseCode());
                amr.setSendNo(result.sendno);
                amr.setMsgId(msg.getAppMsgId());
                amr.setRef(result.msg_id);
                amr.setErrMsg(result.getOriginalContent());
                amr.setStatus(result.isResultOK() ? 0 : 1);
                callback.execute(amr);
                // Removing the callback only after success lets a failed message keep its callback
                // for the next retry.
                if(amr.getStatus() == 0){
                    AppMsgSendThread.removeCallback(msg);
                }
            }

            if(result.isResultOK()){
                logger.info(getLogStr(msg, result)); //传送成功
                return 1;
            }else{
                logger.error(getLogStr(msg, result));
            }

        } catch (APIConnectionException e) {
            logger.error("推送消息异常:" + e.getMessage());
            if(callback!=null)
            {
                // An exception leaves no PushResult, so only the time, a -1 response code, the
                // exception text and a failure status are set; msgId and ref stay unset.
                AppMsgResult amr = new AppMsgResult();
                amr.setSendTime(new Date());
                amr.setResponseCode(-1);
                amr.setErrMsg(e.getMessage());
                amr.setStatus(1);
                callback.execute(amr);
            }
            e.printStackTrace();
        } catch (APIRequestException e) {
            logger.error("推送消息异常:" + e.getMessage());
            if(callback!=null)
            {
                AppMsgResult amr = new AppMsgResult();
                amr.setSendTime(new Date());
                amr.setResponseCode(-1);
                amr.setErrMsg(e.getMessage());
                amr.setStatus(1);
                callback.execute(amr);
            }
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Targets Android and iOS devices registered under the message's alias. The alert text is
     * shared, the title goes only to Android, iOS gets a badge increment of 1, and the APNs
     * production flag comes from isProduct.
     */
    private PushPayload buildPushObject_android_and_ios(AppMsg msg) {
        IosNotification.Builder iosBuilder = IosNotification.newBuilder();
        iosBuilder.incrBadge(1);
        // Extras go on the iOS notification only, and are skipped when the map is null or empty.
        if (msg.getExtra() != null && msg.getExtra().size() > 0) {
            iosBuilder.addExtras(msg.getExtra());
        }
        return PushPayload.newBuilder()
                .setPlatform(Platform.android_ios())
                .setAudience(Audience.alias(msg.getAlias()))
                .setNotification(
                        Notification
                                .newBuilder()
                                .setAlert(msg.getContent())
                                .addPlatformNotification(
                                        AndroidNotification.newBuilder()
                                                .setTitle(msg.getTitle())
                                                .build())
                                .addPlatformNotification(
                                        iosBuilder.build()).build())
                .setOptions(Options.newBuilder().setApnsProduction(isProduct).build()).build();
    }

    /**
     * One-line summary for the log combining response code, alias, title, content, sendno and
     * msg_id.
     */
    private String getLogStr(AppMsg msg,PushResult result){
        return String.format("推送消息[RespCode:%d,Alias:%s,Title:%s,Content:%s],sendno(%d),msg_id(%d)",
                result.getResponseCode(),
                msg.getAlias(),
                msg.getTitle(),
                msg.getContent(),
                result.sendno,
                result.msg_id);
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
     * Demo: starts an AppMsgSendThread worker, then queues two messages with a callback that
     * prints the send time and the response text.
     */
    public static void main(String[] args)
    {

        AppMsgSendThread amst = new AppMsgSendThread();
        amst.setSecret("YOUR_JPUSH_SECRET");
        amst.setAppKey("YOUR_JPUSH_APP_KEY");
        Thread tAppMsg = new Thread(amst);
        tAppMsg.start();

        for(int i = 0; i < 2; i++)
        {
            long start = System.currentTimeMillis();

            AppMsg msg = new AppMsg();
            msg.setAlias("1238a");
            msg.setTitle("test");
            msg.setContent("content_test_" + i);

            Map<String, String> ext = new HashMap<String, String>(); //扩展信息
            ext.put("K1","V1");
            ext.put("K2","V2");

            AppMsgSendThread.setAppMsg(msg, new ICallback() {
                @Override
                public void execute(Object args) {
                    // The cast holds because both send and the worker's give-up path pass an
                    // AppMsgResult.
                    AppMsgResult result = (AppMsgResult)args;
                    Date sendTime = result.getSendTime();
                    System.out.println("消息发送时间："+sendTime.toString()+","+result.getErrMsg());
                }
            });

            // The elapsed time covers only queuing, since the send itself runs later on the worker
            // thread.
            System.out.println("Spend"+i+":"+(System.currentTimeMillis()-start));
        }
    }

    public boolean isProduct() {
        return isProduct;
    }

    public void setProduct(boolean isProduct) {
        this.isProduct = isProduct;
    }
}
