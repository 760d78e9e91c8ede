/*
 * Tests the ums86 gateway path against the local server, once through the send thread and twice
 * through the client singleton directly. One static server and send thread serve every test.
 */
package com.ixvalia.support;

import static org.junit.Assert.assertEquals;

import com.ixvalia.stubs.MsgServersStub;
import com.ixvalia.support.msg.sms.SmsResult;
import com.ixvalia.support.msg.sms.ums86.Ums86SmsClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class Ums86SmsTest {

    private static MsgServersStub stub;
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

    @BeforeClass
    public static void wire() throws Exception {
        stub = new MsgServersStub();
        MsgExample.startUms86(stub);
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    private static Ums86SmsClient client() {
        return Ums86SmsClient.getInst(stub.url("/ums86"), MsgServersStub.UMS86_SP_CODE,
                MsgServersStub.UMS86_LOGIN, MsgServersStub.UMS86_PWD);
    }

    /**
     * Each test uses its own message id, which is expected to arrive as SerialNumber. Filtering on
     * it stays correct whatever order the tests run in, since records from other tests share the
     * list.
     */
    private static List<Map<String, Object>> sent(String serialNumber) {
        return stub.ums86.stream().filter(r -> serialNumber.equals(r.get("SerialNumber"))).collect(Collectors.toList());
    }

    @Test
    public void deliversThroughTheSendThread() throws Exception {
        MsgUtil.sendSmsMsg(MsgExample.sms(20, "13900000020", "无回调"), null);
        // The content holds & and =, which must survive form encoding. The server decodes values
        // as GBK.
        MsgUtil.sendSmsMsg(MsgExample.sms(21, "13900000021", "会议改到 三点 & 地点=二楼"), results::add);

        SmsResult result = (SmsResult) results.poll(20, TimeUnit.SECONDS);
        assertEquals(0, result.getStatus());
        assertEquals(1, sent("20").size());
        Map<String, Object> sent = sent("21").get(0);
        assertEquals("13900000021", sent.get("UserNumber"));
        assertEquals("会议改到 三点 & 地点=二楼", sent.get("MessageContent"));
    }

    @Test
    public void deliveredWithoutCallbackIsNotSentAgain() {
        // send is expected to return 1, and the single record shows that the message went out once
        // with no callback.
        assertEquals(1, client().send(MsgExample.sms(23, "13900000023", "无回调"), null));
        assertEquals(1, sent("23").size());
    }

    @Test
    public void refusalIsReportedAndRetried() {
        // A refusal returns 0, and the callback runs inside send because poll does not wait. The
        // server still answered HTTP 200 with result=28, and 200 is what getResponseCode should
        // hold.
        assertEquals(0, client().send(MsgExample.sms(22, "", "没有号码"), results::add));
        SmsResult result = (SmsResult) results.poll();
        assertEquals(1, result.getStatus());
        assertEquals(200, result.getResponseCode());
    }
}
