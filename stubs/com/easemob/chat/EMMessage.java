// Stand-in for the EaseMob chat SDK's message (com.easemob.chat.EMMessage): a text message of the stand-in relay.
package com.easemob.chat;

import org.json.JSONObject;

/** One text message as the relay stores it: {"id","from","to","text","time"}. */
public class EMMessage {
    final long id;
    private final String from;
    private final String text;
    private final long time;

    EMMessage(JSONObject json) {
        id = json.optLong("id");
        from = json.optString("from");
        text = json.optString("text");
        time = json.optLong("time");
    }

    /** Server time of the message in ms. */
    public long getMsgTime() {
        return time;
    }

    public String getFrom() {
        return from;
    }

    /**
     * The SDK has no getText. Its text sits in the message's TextMessageBody.
     */
    public String getText() {
        return text;
    }
}
