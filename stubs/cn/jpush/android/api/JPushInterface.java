// Stand-in for the JPush Android client (cn.jpush.android.api.JPushInterface). There is no push
// service here: pushes reach the app's JPushReceiver as ordinary broadcasts with these actions/extras.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";

    /** Where init/setAlias/setTags keep what they were given (keys "init", "alias", "tags"). */
    private static final String PREFS = "jpush";

    /**
     * Only sets a flag in the "jpush" preferences, whereas the JPush client's init starts its push
     * service.
     */
    public static void init(Context context) {
        prefs(context).edit().putBoolean("init", true).apply();
    }

    /**
     * Kept locally only, whereas the JPush client sends the alias to its server.
     */
    public static void setAlias(Context context, String alias) {
        prefs(context).edit().putString("alias", alias).apply();
    }

    public static void setTags(Context context, Set<String> tags) {
        prefs(context).edit().putStringSet("tags", tags == null ? null : new HashSet<String>(tags)).apply();
    }

    /** Cancels the notification with that id. */
    public static void clearNotificationById(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
