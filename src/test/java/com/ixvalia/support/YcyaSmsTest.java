/*
 * Tests the ycya gateway path against the local server, through the send thread and through a
 * client built directly.
 */
package com.ixvalia.support;

import static org.junit.Assert.assertEquals;

import com.ixvalia.stubs.MsgServersStub;
import com.ixvalia.support.msg.sms.SmsMsg;
import com.ixvalia.support.msg.sms.SmsResult;
import com.ixvalia.support.msg.sms.ycya.SmsClient;
import com.leyicat.util.SecurityUtil;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class YcyaSmsTest {

    private static MsgServersStub stub;
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

    @BeforeClass
    public static void wire() throws Exception {
        stub = new MsgServersStub();
        MsgExample.startYcya(stub);
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    @Test
    public void deliversThroughTheSendThread() throws Exception {
        MsgUtil.sendSmsMsg(MsgExample.sms(10, "13800000010", "无回调"), null);
        MsgUtil.sendSmsMsg(MsgExample.sms(11, "13800000011", "验证码=4321 & 5分钟内有效"), results::add);

        SmsResult result = (SmsResult) results.poll(20, TimeUnit.SECONDS);
        assertEquals(0, result.getStatus());
        // The server replies with the Rrid it received, so the errMsg "11" is that reply text,
        // expected to equal this message's id.
        assertEquals("11", result.getErrMsg());
        // Index 1 holds message 11 whichever test runs first, because the refused message 12 is
        // never recorded.
        Map<String, Object> sent = stub.ycya.get(1);
        assertEquals("13800000011", sent.get("mobile"));
        assertEquals("验证码=4321 & 5分钟内有效【示例】", sent.get("content"));
    }

    @Test
    public void refusalIsReportedAndNotRetried() throws Exception {
        SmsMsg msg = MsgExample.sms(12, "", "没有号码");
        // The server accepts only the MD5 hex of sn followed by pwd, so the hash is passed here
        // directly.
        SmsClient client = SmsClient.getInst(stub.url("/ycya"), MsgServersStub.YCYA_SN,
                SecurityUtil.getMd5(MsgServersStub.YCYA_SN + MsgServersStub.YCYA_PWD));

        // The -4 refusal comes back over HTTP 200, and send returns 1 for it, with the callback
        // already run.
        assertEquals(1, client.send(msg, results::add));
        SmsResult result = (SmsResult) results.poll();
        assertEquals(1, result.getStatus());
        assertEquals(200, result.getResponseCode());
    }
}
