/*
 * Static registry holding one client for SMS and one for app push, so callers can send messages
 * without knowing the implementation. Both start null, so the matching setter must run before a
 * send method, or the send throws NullPointerException.
 */
package com.ixvalia.support;

import com.ixvalia.support.msg.MsgClient;
import com.ixvalia.support.msg.appmsg.AppMsg;
import com.ixvalia.support.msg.sms.SmsMsg;

public class MsgUtil {

    private static MsgClient smsMsgClient = null;
    private static MsgClient appMsgClient = null;

    public static void sendSmsMsg(SmsMsg msg, ICallback callback) {
        getSmsMsgClient().sendMsg(msg, callback);
    }

    public static void sendAppMsg(AppMsg msg, ICallback callback) {
        getAppMsgClient().sendMsg(msg, callback);
    }

    public static MsgClient getSmsMsgClient() {
        return smsMsgClient;
    }

    public static void setSmsMsgClient(MsgClient smsMsgClient) {
        MsgUtil.smsMsgClient = smsMsgClient;
    }

    public static MsgClient getAppMsgClient() {
        return appMsgClient;
    }

    /**
     * AppMsgSendThread.setInitPara registers itself through this setter.
     */
    public static void setAppMsgClient(MsgClient appMsgClient) {
        MsgUtil.appMsgClient = appMsgClient;
    }
}
