/*
 * Carries one push request: the app's own id for the message, the alias whose devices receive it,
 * a title, the content and an optional map of extra pairs. The fields are plain; setters store
 * values as given with no check, so the extra map stays shared with the caller.
 */
package com.ixvalia.support.msg.appmsg;

import java.util.Map;

/**
 * One push to the devices under an alias; extra goes to the iOS notification only.
 */
public class AppMsg {

    private long appMsgId; //应用自己的消息ID
    private String alias;
    private String title;
    private String content;
    private Map<String, String> extra;

    public long getAppMsgId() {
        return appMsgId;
    }

    public void setAppMsgId(long appMsgId) {
        this.appMsgId = appMsgId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }
}
