// Stand-in for the EaseMob chat SDK's conversation (com.easemob.chat.EMConversation), written from the app's callers.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/** The messages exchanged with one peer, oldest first, and how many received ones are unread. */
public class EMConversation {
    private final String userName;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int unread;

    EMConversation(String userName) {
        this.userName = userName;
    }

    /** Live list, changed only on the main thread. */
    public List<EMMessage> getAllMessages() {
        return messages;
    }

    /** The newest message, or null when there is none. */
    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The peer's chat user name. */
    public String getUserName() {
        return userName;
    }

    public int getUnreadMsgCount() {
        return unread;
    }

    public void resetUnreadMsgCount() {
        unread = 0;
    }

    /** Inserts in relay id order (a sent reply and a fetched message can arrive out of order). */
    void addMessage(EMMessage message, boolean received) {
        int i = messages.size();
        while (i > 0 && messages.get(i - 1).id > message.id) i--;
        messages.add(i, message);
        if (received) unread++;
    }
}
