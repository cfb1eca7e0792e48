// Stand-in for the EaseMob chat SDK's entry point (com.easemob.chat.EMChat), written from the app's callers.
package com.easemob.chat;

import android.content.Context;

/** Keeps the application context the chat manager needs for its broadcasts. */
public class EMChat {
    private static final EMChat instance = new EMChat();

    Context context;

    public static EMChat getInstance() {
        return instance;
    }

    /**
     * EaseMob's init starts the SDK itself, while nothing but the context is kept here.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
