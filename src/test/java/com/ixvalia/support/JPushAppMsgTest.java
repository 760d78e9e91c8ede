/*
 * Checks the JPush path against the local server in two ways. The first goes through MsgUtil and
 * the send thread that wire starts once for the class. The second calls a client directly with a
 * message that the server refuses.
 */
package com.ixvalia.support;

import static org.junit.Assert.assertEquals;

import com.ixvalia.stubs.MsgServersStub;
import com.ixvalia.support.msg.appmsg.AppMsgResult;
import com.ixvalia.support.msg.appmsg.jiguang.AppMsgClient;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JPushAppMsgTest {

    private static MsgServersStub stub;
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

    @BeforeClass
    public static void wire() throws Exception {
        stub = new MsgServersStub();
        MsgExample.startPush(stub);
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    @Test
    public void deliversThroughTheSendThread() throws Exception {
        // Message 30 has no callback, so only message 31 reaches the queue. Its record is at index
        // 1 because message 30 is recorded first, and a refused push is never recorded.
        MsgUtil.sendAppMsg(MsgExample.appMsg(30, "user-30", "通知", "无回调", null), null);
        MsgUtil.sendAppMsg(MsgExample.appMsg(31, "user-31", "订单", "订单已发货",
                Collections.singletonMap("orderId", "A-31")), results::add);

        AppMsgResult result = (AppMsgResult) results.poll(20, TimeUnit.SECONDS);
        assertEquals(0, result.getStatus());
        assertEquals(31, result.getMsgId());
        Map<String, Object> sent = stub.push.get(1);
        assertEquals(sent.get("msg_id"), result.getRef());
        assertEquals("user-31", sent.get("alias"));
        assertEquals("订单已发货", sent.get("alert"));
        assertEquals("订单", sent.get("title"));
        assertEquals(Collections.singletonMap("orderId", "A-31"), sent.get("extras"));
    }

    @Test
    public void refusedPushIsReported() {
        AppMsgClient client = AppMsgClient.getInst(MsgServersStub.JPUSH_SECRET, MsgServersStub.JPUSH_APP_KEY, false);

        // poll does not wait here, so the callback must already have run inside send. The server
        // answers 400 for the empty alias, yet the result is expected to carry -1.
        assertEquals(0, client.send(MsgExample.appMsg(32, "", "标题", "内容", null), results::add));
        AppMsgResult result = (AppMsgResult) results.poll();
        assertEquals(1, result.getStatus());
        assertEquals(-1, result.getResponseCode());
    }
}
