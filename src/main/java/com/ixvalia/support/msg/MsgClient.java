/*
 * Contract for a channel that takes a message and an optional completion callback.
 */
package com.ixvalia.support.msg;

import com.ixvalia.support.ICallback;

public interface MsgClient {

    void sendMsg(Object msg, ICallback callback);
}
