/*
 * Wraps one private preferences file behind static getters and setters, so any code can read or
 * write settings without a Context of its own by going through AppContext.getInstance(). Every
 * write commits at once. Passing null removes the key, and the getters turn an absent key into
 * null or a fixed default. The version checks compare the stored last version with the installed
 * versionName, and the push helpers read the stored user and the package data to set the JPush
 * alias and tags.
 */
package com.belsatec.weight;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Goal;
import com.belsatec.weight.model.Version;
import com.belsatec.weight.model.result.GroupTopic;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import me.wellevex.shadow.Shadow;

/**
 * 应用设置: everything the app keeps between starts, in the SharedPreferences of the application.
 * Objects are kept as JSON, dates as epoch milliseconds.
 */
public class AppConfig {

    private static final String PREFS = "app_config";

    private static final String KEY_LAST_VERSION = "last_version";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_USER = "current_user";
    private static final String KEY_MD5_PASSWORD = "md5_password";
    private static final String KEY_FAMILY_MAIN_USER_ID = "family_main_user_id";
    private static final String KEY_LOGGED = "logged";
    private static final String KEY_DOWNLOADED = "downloaded";
    private static final String KEY_GOAL_PREPARATION = "goal_preparation";
    private static final String KEY_SHADOW_DEVICE = "shadow_device";
    private static final String KEY_CONFIGURATION_SYNCHRONIZED = "configuration_synchronized";
    private static final String KEY_TOPICS = "topics";
    private static final String KEY_UPDATER = "updater";
    private static final String KEY_CLICK_NODATA = "click_nodata";
    private static final String KEY_WEIGHT_LOWER_GOAL = "weight_lower_goal_";

    /**
     * Looked up on every call through the application instance, so nothing here works before
     * AppContext.onCreate has set that instance.
     */
    private static SharedPreferences prefs() {
        return AppContext.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * commit() writes the change to disk before it returns, unlike apply().
     */
    private static void putString(String key, String value) {
        // A null value removes the key.
        prefs().edit().putString(key, value).commit();
    }

    private static void putJson(String key, Object value) {
        // A null object goes through as a null string, which removes the key rather than storing
        // the text "null".
        putString(key, value == null ? null : new Gson().toJson(value));
    }

    private static <T> T getJson(String key, Type type) {
        String json = prefs().getString(key, null);
        // An absent key or an empty string reads as null without calling Gson; T is inferred from
        // the caller's assignment.
        return StringUtils.isEmpty(json) ? null : new Gson().<T>fromJson(json, type);
    }

    private static void putDate(String key, Date date) {
        if (date == null) {
            prefs().edit().remove(key).commit();
        } else {
            // Kept as epoch milliseconds from getTimestamp and read back by getDate with unix
            // false.
            prefs().edit().putLong(key, date.getTimestamp()).commit();
        }
    }

    private static Date getDate(String key) {
        // contains tells an absent key from a stored value; without it a missing date would come
        // back as epoch 0 instead of null.
        return prefs().contains(key) ? new Date(prefs().getLong(key, 0), false) : null;
    }

    public static PackageInfo getPackageInfo() {
        Context context = AppContext.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package name, so the checked exception is rethrown
            // unchecked rather than handled by every caller.
            throw new RuntimeException(e);
        }
    }

    /** The app has run before. */
    public static boolean isStarted() {
        // True once setLastVersion has run; clearOldVerisonData removes the key, so this is false
        // again until the next setLastVersion.
        return prefs().contains(KEY_LAST_VERSION);
    }

    /** This start follows an update from a version other than a 4.x one. */
    public static boolean isNotUpdateFromV4() {
        String last = prefs().getString(KEY_LAST_VERSION, "");
        // Example: on a first start last is "", which differs from the current versionName and
        // lacks the "4." prefix, so the result is true; a stored name that starts with "4." or
        // equals the current one gives false.
        return !last.equals(getPackageInfo().versionName) && !last.startsWith("4.");
    }

    /** Wipes what an older version kept: all settings and the local tables. */
    public static void clearOldVerisonData() {
        // Clearing everything also drops the last version, the cookie and the current user, so
        // isStarted is false until setLastVersion is called again.
        prefs().edit().clear().commit();
        AppData.Db.clear();
    }

    public static void setLastVersion() {
        putString(KEY_LAST_VERSION, getPackageInfo().versionName);
    }

    /** The session id, sent as authenticationId; "" when nobody is logged in. */
    public static String getCookie() {
        return prefs().getString(KEY_COOKIE, "");
    }

    public static void setCookie(String cookie) {
        putString(KEY_COOKIE, cookie);
    }

    /** The logged-in user, or null. */
    public static User getCurrentUser() {
        return getJson(KEY_USER, User.class);
    }

    public static void setCurrentUser(User user) {
        // Written with User's own toJson but read back through Gson as User.class, so that JSON
        // must be one Gson can map onto User's fields.
        putString(KEY_USER, user == null ? null : user.toJson());
    }

    /** The chat (EaseMob) user of the logged-in account: the MD5 of its user name. */
    public static String getEasyMobUser() {
        User user = getCurrentUser();
        // Null when nobody is logged in or the user has no name; otherwise this is the same hash
        // that ChatActivity uses for its peer.
        return user == null || user.getUsername() == null ? null : StringUtils.getMd5Hash(user.getUsername());
    }

    public static String getMd5Password() {
        return prefs().getString(KEY_MD5_PASSWORD, null);
    }

    public static void setMd5Password(String md5Password) {
        putString(KEY_MD5_PASSWORD, md5Password);
    }

    /** The user id of the main family account while a member account is used, else -1. */
    public static int getFamilyMainUserId() {
        // -1 comes back both before any set and after setFamilyMainUserId(null) has removed the
        // key.
        return prefs().getInt(KEY_FAMILY_MAIN_USER_ID, -1);
    }

    public static void setFamilyMainUserId(Integer userId) {
        // Integer rather than int, so that null can remove the key.
        if (userId == null) {
            prefs().edit().remove(KEY_FAMILY_MAIN_USER_ID).commit();
        } else {
            prefs().edit().putInt(KEY_FAMILY_MAIN_USER_ID, userId).commit();
        }
    }

    /** When the user last logged in. */
    public static Date getLogged() {
        return getDate(KEY_LOGGED);
    }

    public static void setLogged(Date logged) {
        putDate(KEY_LOGGED, logged);
    }

    /** When the first full download of the user's data was done; null before. */
    public static Date getDownloaded() {
        return getDate(KEY_DOWNLOADED);
    }

    public static void setDownloaded(Date downloaded) {
        putDate(KEY_DOWNLOADED, downloaded);
    }

    /** The goal chosen but not yet submitted. */
    public static Goal getGoalPreparation() {
        return getJson(KEY_GOAL_PREPARATION, Goal.class);
    }

    public static void setGoalPreparation(Goal goal) {
        putJson(KEY_GOAL_PREPARATION, goal);
    }

    /** The bound wrist band, or null. */
    public static Shadow.Device getShadowDevice() {
        return Shadow.Device.valueOf(prefs().getString(KEY_SHADOW_DEVICE, null));
    }

    public static void setShadowDevice(Shadow.Device device) {
        putString(KEY_SHADOW_DEVICE, device == null ? null : device.toJson());
    }

    /** The personal data has been written to the band. */
    public static boolean getConfigurationSynchronized() {
        return prefs().getBoolean(KEY_CONFIGURATION_SYNCHRONIZED, false);
    }

    /**
     * The underscore is needed because synchronized is a Java keyword.
     */
    public static void setConfigurationSynchronized(boolean synchronized_) {
        prefs().edit().putBoolean(KEY_CONFIGURATION_SYNCHRONIZED, synchronized_).commit();
    }

    /** The topic groups last loaded, or null. */
    public static List<GroupTopic> getTopics() {
        // The anonymous TypeToken subclass keeps the element type GroupTopic, which List.class
        // alone would lose, so Gson builds GroupTopic objects instead of maps.
        return getJson(KEY_TOPICS, new TypeToken<List<GroupTopic>>() {
        }.getType());
    }

    public static void setTopics(List<GroupTopic> topics) {
        putJson(KEY_TOPICS, topics);
    }

    /** The update the server offers, or null. */
    public static Version getUpdater() {
        return getJson(KEY_UPDATER, Version.class);
    }

    public static void setUpdater(Version version) {
        putJson(KEY_UPDATER, version);
    }

    /** True until the "how to use" prompt was answered. */
    public static boolean isClickNodata() {
        // Defaults to true; setClickNodata writes false and nothing here writes true, so only
        // clearOldVerisonData makes it true again.
        return prefs().getBoolean(KEY_CLICK_NODATA, true);
    }

    public static void setClickNodata() {
        prefs().edit().putBoolean(KEY_CLICK_NODATA, false).commit();
    }

    /** True while the "goal reached" screen has not yet been shown for this task. */
    public static boolean isWeightLowerGoal(long taskId) {
        // One key per task: task 42 uses "weight_lower_goal_42". The stored flag defaults to
        // false, so this returns true until setWeightLowerGoal(42) stores true.
        return !prefs().getBoolean(KEY_WEIGHT_LOWER_GOAL + taskId, false);
    }

    public static void setWeightLowerGoal(long taskId) {
        prefs().edit().putBoolean(KEY_WEIGHT_LOWER_GOAL + taskId, true).commit();
    }

    /**
     * Registers the current user's id as the push alias, or clears the alias when clear is true or
     * nobody is logged in.
     */
    public static void setJPushAlias(boolean clear) {
        User user = getCurrentUser();
        // An empty alias clears it; a user with id 7 gets the alias "7".
        JPushInterface.setAlias(AppContext.getInstance(), clear || user == null ? "" : String.valueOf(user.getUserId()));
    }

    /** Registers the push tags of this app (platform and version), or clears them when clear is true. */
    public static void setJPushTags(boolean clear) {
        Set<String> tags = new HashSet<String>();
        if (!clear) {
            tags.add("android");
            // With versionCode n the tags are "android" and "vn"; clear sends an empty set
            // instead.
            tags.add("v" + getPackageInfo().versionCode);
        }
        JPushInterface.setTags(AppContext.getInstance(), tags);
    }
}
