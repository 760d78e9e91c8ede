/*
 * Mutable record of one push attempt, filled by the sender and passed to the caller's ICallback.
 */
package com.ixvalia.support.msg.appmsg;

import java.io.Serializable;
import java.util.Date;

public class AppMsgResult {

    private int status; //发送状态（0：成功，1：失败）

    private String errMsg;
    /**
     * The push service's HTTP response code, or -1 when the request threw before a response
     * arrived.
     */
    private int ResponseCode;
    /**
     * The application's own message id, copied from AppMsg, not the id the push service assigns.
     */
    private long msgId;

    /**
     * Holds the push service's msg_id for the sent notification; left null when sending failed
     * with an exception.
     */
    private Serializable ref;
    private Date sendTime;

    private int sendNo; //推送消息返回

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public int getResponseCode() {
        return ResponseCode;
    }

    public void setResponseCode(int responseCode) {
        ResponseCode = responseCode;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getSendNo() {
        return sendNo;
    }

    public void setSendNo(int sendNo) {
        this.sendNo = sendNo;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public Serializable getRef() {
        return ref;
    }

    public void setRef(Serializable ref) {
        this.ref = ref;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
