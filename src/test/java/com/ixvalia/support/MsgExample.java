/*
 * Runs a demonstration and also serves as the fixture factory for the tests. Each start helper
 * builds the sender's settings as JSON and encrypts them under the sender's simple class name. It
 * then runs the sender on a daemon thread. main queues five SMS and two pushes with one printing
 * callback. It then waits on a latch until all seven callbacks have fired or two minutes pass.
 */
package com.ixvalia.support;

import cn.jiguang.common.ClientConfig;

import com.alibaba.fastjson.JSONObject;
import com.ixvalia.stubs.MsgServersStub;
import com.ixvalia.support.msg.appmsg.AppMsg;
import com.ixvalia.support.msg.appmsg.AppMsgResult;
import com.ixvalia.support.msg.appmsg.jiguang.AppMsgSendThread;
import com.ixvalia.support.msg.sms.SmsMsg;
import com.ixvalia.support.msg.sms.SmsResult;
import com.ixvalia.support.msg.sms.ums86.Ums86SendThread;
import com.ixvalia.support.msg.sms.ycya.SmsSendThread;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The host's part: starts the stand-in servers, wires the three senders as a service does, sends
 * through MsgUtil, prints each outcome and what the stand-in recorded, then returns.
 */
public class MsgExample {

    public static void main(String[] args) throws Exception {
        MsgServersStub stub = new MsgServersStub();
        // Seven covers the five SMS and the two pushes sent below, each with this callback, and
        // each callback counts down once.
        final CountDownLatch done = new CountDownLatch(7);
        ICallback print = new ICallback() {
            @Override
            public void execute(Object args) {
                // Anything that is not an SmsResult is cast to AppMsgResult, which is what the two
                // sendAppMsg calls are expected to deliver.
                if (args instanceof SmsResult) {
                    SmsResult r = (SmsResult) args;
                    System.out.printf("SMS  status=%d code=%d errMsg=%s%n", r.getStatus(), r.getResponseCode(), r.getErrMsg());
                } else {
                    AppMsgResult r = (AppMsgResult) args;
                    System.out.printf("push status=%d code=%d errMsg=%s ref=%s%n", r.getStatus(), r.getResponseCode(), r.getErrMsg(), r.getRef());
                }
                done.countDown();
            }
        };

        startYcya(stub);
        MsgUtil.sendSmsMsg(sms(1, "13800000001", "您的验证码是 1234"), print);
        MsgUtil.sendSmsMsg(sms(2, "13800000002", "订单 A-17 已发货"), print);
        // The ycya route answers -4 for an empty mobile and records nothing.
        MsgUtil.sendSmsMsg(sms(3, "", "没有号码的短信"), print); //网关拒绝

        startUms86(stub);
        MsgUtil.sendSmsMsg(sms(4, "13900000004", "会议改到 下午三点"), print);
        MsgUtil.sendSmsMsg(sms(5, "13900000005", "欢迎注册"), print);

        startPush(stub);
        MsgUtil.sendAppMsg(appMsg(6, "user-6", "通知", "您有一条新消息", null), print);
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("page", "order");
        extra.put("orderId", "A-17");
        MsgUtil.sendAppMsg(appMsg(7, "user-7", "订单", "订单已发货", extra), print);

        // await gives false after two minutes; the records are printed and the server stopped
        // either way.
        boolean all = done.await(2, TimeUnit.MINUTES);
        System.out.println(all ? "all callbacks came" : "timed out waiting for callbacks");
        System.out.println("ycya recorded:  " + stub.ycya);
        System.out.println("ums86 recorded: " + stub.ums86);
        System.out.println("push recorded:  " + stub.push);
        stub.stop();
    }

    public static SmsSendThread startYcya(MsgServersStub stub) throws Exception {
        SmsSendThread sender = new SmsSendThread();
        // The settings carry the raw password, while the ycya route checks pwd against the MD5 hex
        // of sn followed by pwd; YcyaSmsTest does that hashing by hand.
        sender.setInitPara(encrypt(new JSONObject().fluentPut("url", stub.url("/ycya"))
                .fluentPut("sn", MsgServersStub.YCYA_SN).fluentPut("pwd", MsgServersStub.YCYA_PWD), SmsSendThread.class));
        start(sender);
        return sender;
    }

    public static Ums86SendThread startUms86(MsgServersStub stub) throws Exception {
        Ums86SendThread sender = new Ums86SendThread();
        // The keys sn and pwd carry the ums86 login name and password, which the server compares
        // as plain text.
        sender.setInitPara(encrypt(new JSONObject().fluentPut("url", stub.url("/ums86"))
                .fluentPut("spCode", MsgServersStub.UMS86_SP_CODE).fluentPut("sn", MsgServersStub.UMS86_LOGIN)
                .fluentPut("pwd", MsgServersStub.UMS86_PWD), Ums86SendThread.class));
        start(sender);
        return sender;
    }

    public static AppMsgSendThread startPush(MsgServersStub stub) throws Exception {
        // The library names no host of its own; this points JPush's client at the stand-in.
        ClientConfig.getInstance().setPushHostName(stub.url(""));
        AppMsgSendThread sender = new AppMsgSendThread();
        sender.setInitPara(encrypt(new JSONObject().fluentPut("secret", MsgServersStub.JPUSH_SECRET)
                .fluentPut("appKey", MsgServersStub.JPUSH_APP_KEY).fluentPut("product", "0"), AppMsgSendThread.class));
        start(sender);
        return sender;
    }

    /** Encrypts settings as SecurityUtil.AESDecrypt expects, keyed by the sender's simple name. */
    public static String encrypt(JSONObject settings, Class<?> sender) throws Exception {
        // Mirrors SecurityUtil.AESDecrypt step for step: the 16-byte MD5 of the UTF-8 name is the
        // AES-128 key, with ECB and PKCS5 padding, and the output is Base64. For example,
        // SmsSendThread is keyed by the MD5 of its 13 name bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5")
                .digest(sender.getSimpleName().getBytes(StandardCharsets.UTF_8)), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(settings.toJSONString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Every SMS gets the sign 【示例】. YcyaSmsTest expects it appended to the content, while
     * Ums86SmsTest expects MessageContent without it.
     */
    public static SmsMsg sms(long id, String mobile, String content) {
        SmsMsg msg = new SmsMsg();
        msg.setSmsId(id);
        msg.setMobile(mobile);
        msg.setContent(content);
        msg.setSign("【示例】");
        return msg;
    }

    /**
     * extra may be null, as for message 6 in main.
     */
    public static AppMsg appMsg(long id, String alias, String title, String content, Map<String, String> extra) {
        AppMsg msg = new AppMsg();
        msg.setAppMsgId(id);
        msg.setAlias(alias);
        msg.setTitle(title);
        msg.setContent(content);
        msg.setExtra(extra);
        return msg;
    }

    private static void start(Runnable sender) {
        Thread thread = new Thread(sender);
        // Being a daemon lets the JVM exit once main or a test run returns, without stopping these
        // loops.
        thread.setDaemon(true); //发送线程不会自己结束
        thread.start();
    }
}
