// Stand-in for the EaseMob chat SDK's chat manager (com.easemob.chat.EMChatManager), written from the app's callers.
// It relays text messages through the stand-in server at AppData.URLs.URL_API (/easemob/login, send, fetch).
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.belsatec.weight.AppData;
import com.easemob.EMCallBack;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Chat session of one user. Server calls run on background threads; conversations are changed and
 * callbacks are called on the main thread. After login a daemon thread fetches new messages about
 * once a second; each one goes into the conversation with its sender, counts as unread and is
 * announced by the ordered broadcast "easemob.newmsg." + EASEMOB_APPKEY ('#' as '.').
 */
public class EMChatManager {
    private static final EMChatManager instance = new EMChatManager();
    private static final OkHttpClient http = new OkHttpClient();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Conversations live only in this map and are lost with the process, whereas the EaseMob SDK
     * keeps messages in a local database.
     */
    private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    /** Logged-in user, null when logged out. */
    private volatile String user;
    /** The user the conversations belong to; they are kept over a logout and a new login of the same user. */
    private String owner;
    /** Relay id of the newest message taken in. */
    private long lastId;
    /** Raised by every login and logout; a poller of an older session stops. */
    private volatile int session;

    public static EMChatManager getInstance() {
        return instance;
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        background(new Runnable() {
            public void run() {
                final JSONObject reply = call("/easemob/login.imybest",
                        new FormEncodingBuilder().add("username", username).add("password", password).build());
                main.post(new Runnable() {
                    public void run() {
                        // Callbacks run on the main thread here, while the EaseMob SDK calls them
                        // from its own worker threads.
                        if (reply.optInt("code", -1) != 0) {
                            callback.onError(reply.optInt("code", -1), reply.optString("errorMsg"));
                            return;
                        }
                        if (!username.equals(owner)) {
                            conversations.clear();
                            lastId = 0;
                            owner = username;
                        }
                        user = username;
                        final int current = ++session;
                        background(new Runnable() {
                            public void run() {
                                poll(username, current);
                            }
                        });
                        callback.onSuccess();
                    }
                });
            }
        });
    }

    public void logout() {
        session++;
        user = null;
    }

    /** Called by the app's chat screens on resume; the stand-in has nothing to do then. */
    public void activityResumed() {
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) count += conversation.getUnreadMsgCount();
        return count;
    }

    /** All conversations, keyed by the peer's chat user name. */
    public Hashtable<String, EMConversation> getAllConversations() {
        return conversations;
    }

    /** The conversation with a peer; an empty one is made when there is none yet. */
    public EMConversation getConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            conversations.put(username, conversation);
        }
        return conversation;
    }

    /**
     * Sends a text from the logged-in user. On success the sent message is already in the
     * conversation with {@code to} when callback.onSuccess runs (on the main thread).
     */
    public void sendTextMessage(final String to, final String text, final EMCallBack callback) {
        final String from = user;
        if (from == null) {
            callback.onError(-1, "not logged in");
            return;
        }
        background(new Runnable() {
            public void run() {
                final JSONObject reply = call("/easemob/send.imybest",
                        new FormEncodingBuilder().add("from", from).add("to", to).add("text", text).build());
                main.post(new Runnable() {
                    public void run() {
                        JSONObject body = reply.optJSONObject("body");
                        if (reply.optInt("code", -1) != 0 || body == null) {
                            callback.onError(reply.optInt("code", -1), reply.optString("errorMsg"));
                            return;
                        }
                        if (from.equals(owner)) getConversation(to).addMessage(new EMMessage(body), false);
                        callback.onSuccess();
                    }
                });
            }
        });
    }

    private void poll(String username, final int current) {
        long after = lastId;
        while (current == session) {
            HttpUrl url = HttpUrl.parse(AppData.URLs.URL_API + "/easemob/fetch.imybest").newBuilder()
                    .addQueryParameter("user", username).addQueryParameter("after", String.valueOf(after)).build();
            JSONArray body = call(url, null).optJSONArray("body");
            for (int i = 0; body != null && i < body.length(); i++) {
                final EMMessage message = new EMMessage(body.optJSONObject(i));
                after = Math.max(after, message.id);
                main.post(new Runnable() {
                    public void run() {
                        receive(message, current);
                    }
                });
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void receive(EMMessage message, int current) {
        if (current != session || message.id <= lastId) return;
        lastId = message.id;
        getConversation(message.getFrom()).addMessage(message, true);

        Context context = EMChat.getInstance().context;
        try {
            String appkey = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("EASEMOB_APPKEY");
            Intent intent = new Intent("easemob.newmsg." + appkey.replace("#", "."));
            intent.setPackage(context.getPackageName());
            intent.putExtra("msgid", String.valueOf(message.id));
            intent.putExtra("from", message.getFrom());
            intent.putExtra("type", 0); // message type: 0 = text, the only kind the relay carries
            context.sendOrderedBroadcast(intent, null);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void background(Runnable job) {
        Thread thread = new Thread(job, "easemob");
        thread.setDaemon(true);
        thread.start();
    }

    private static JSONObject call(String path, RequestBody form) {
        return call(HttpUrl.parse(AppData.URLs.URL_API + path), form);
    }

    /** The relay's JSON reply; a failed call gives {"code":-1,"errorMsg":reason}. */
    private static JSONObject call(HttpUrl url, RequestBody form) {
        JSONObject failure = new JSONObject();
        try {
            Request.Builder request = new Request.Builder().url(url);
            if (form != null) request.post(form);
            return new JSONObject(http.newCall(request.build()).execute().body().string());
        } catch (Exception e) {
            try {
                failure.put("code", -1).put("errorMsg", String.valueOf(e));
            } catch (org.json.JSONException ignored) {
            }
            return failure;
        }
    }
}
