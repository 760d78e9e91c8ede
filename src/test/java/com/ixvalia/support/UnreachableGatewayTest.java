/*
 * Checks that both SMS clients turn a refused connection into a result with status 1 and response
 * code -1, and that send returns 0.
 */
package com.ixvalia.support;

import static org.junit.Assert.assertEquals;

import com.ixvalia.support.msg.sms.SmsResult;
import com.ixvalia.support.msg.sms.ums86.Ums86SmsClient;
import com.ixvalia.support.msg.sms.ycya.SmsClient;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/** Its own JVM (surefire's reuseForks false): the client singletons here point at a closed port. */
public class UnreachableGatewayTest {

    @Test
    public void failedConnectionIsReportedAsFailure() throws Exception {
        // Binding port 0 yields a free port, and closing it at once leaves nothing listening, so
        // each connection there is refused.
        ServerSocket socket = new ServerSocket(0);
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

        assertEquals(0, SmsClient.getInst(url, "sn", "pwd").send(MsgExample.sms(41, "13800000041", "内容"), results::add));
        assertEquals(0, Ums86SmsClient.getInst(url, "sp", "sn", "pwd").send(MsgExample.sms(42, "13900000042", "内容"), results::add));
        // Both callbacks ran inside send, so the queue already holds two results.
        for (int i = 0; i < 2; i++) {
            SmsResult result = (SmsResult) results.poll();
            assertEquals(1, result.getStatus());
            assertEquals(-1, result.getResponseCode());
        }
    }
}
