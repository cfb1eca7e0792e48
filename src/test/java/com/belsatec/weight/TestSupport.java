/*
 * Helpers for Robolectric tests that drive the app against a live HTTP server. Retrofit runs each
 * request on a worker thread and posts its callback to the paused main looper, so every wait here
 * alternates idling that looper with short real sleeps until a condition holds. signedInUser
 * combines newPhone, callback and waitFor to leave a fresh account signed in, and call wraps any
 * AppData request the same way. The screen helpers read Robolectric's shadow queues of started
 * activities and dialogs, which are consumed as they are read, so tests must take intents in the
 * order the app produces them.
 */
package com.belsatec.weight;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Login;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** What the job tests share: waiting on the paused main looper, an account on the stand-in server, screens. */
public final class TestSupport {

    /**
     * Count of phone numbers handed out in this JVM; it is static, so it grows across every test
     * of a run and never resets.
     */
    private static int accounts;

    private TestSupport() {
    }

    /** Runs the main looper (retrofit posts its callbacks there) until cond holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier cond) {
        // This is a wall-clock deadline, because idleFor advances only the simulated clock; the
        // real sleep below bounds the wait at about 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            // The check runs before each idle, so a condition already true on entry never asserts
            // and never idles inside the loop.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // Advancing 50 ms of looper time also fires delayed posts, such as the once-a-second
            // countdown ticks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // Gives the retrofit worker threads real time to finish their HTTP exchange before
                // the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs anything posted in the same pass that made cond true, so follow-up UI updates are
        // visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Run after each test (AppTestRunner): waits for the app's retrofit requests under way, then runs their callbacks. */
    public static void drain() {
        // Unlike waitFor, this never fails: after 30 s it gives up and just idles once.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("Retrofit-") && !t.getName().equals("Retrofit-Idle"))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new 11-digit phone number, unique in this JVM (the stand-in server lives as long as the JVM). */
    public static String newPhone() {
        // pid % 1000 gives each process its own block of 10000 numbers, so parallel JVMs sharing a
        // server rarely collide. For example, pid 12345 and the first call give 345 * 10000 + 1 =
        // 3450001, which formats to "13903450001".
        return String.format("139%08d", ++accounts + (int) (ProcessHandle.current().pid() % 1000) * 10000);
    }

    /** Registers an account through AppData.signup and signs it in through AppData.signin; returns its phone. */
    public static String signedInUser(String nickname) {
        String phone = newPhone();
        AtomicReference<Object> done = new AtomicReference<>();
        // The fixed password "123456" is also the one the challenge tests send when they sign in
        // again.
        AppData.signup(nickname, phone, "123456", 30, 170, 70f, 1, "1990-01-01", 1, null, null, null, callback(done));
        waitFor("sign-up", () -> done.get() != null);
        // A RetrofitError, or the "failure" text stored by callback, fails the instanceof check,
        // and its text lands in the message.
        assertTrue("sign-up failed: " + done.get(), done.get() instanceof Result && ((Result<?>) done.get()).isSuccess());
        AtomicReference<Object> login = new AtomicReference<>();
        AppData.signin(phone, "123456", TestSupport.<Result<Login>>callback(login));
        waitFor("sign-in", () -> login.get() != null);
        // Success is judged by AppConfig holding a current user, not by the login reply, so this
        // relies on signin storing the user before its callback runs.
        assertTrue("sign-in failed: " + login.get(), AppConfig.getCurrentUser() != null);
        return phone;
    }

    /** A retrofit callback that stores the result, or the error. */
    public static <T> Callback<T> callback(AtomicReference<Object> into) {
        return new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                into.set(t);
            }

            @Override
            public void failure(RetrofitError error) {
                // A null error still stores a non-null value, so a waiter on into.get() != null
                // wakes on every failure.
                into.set(error == null ? "failure" : error);
            }
        };
    }

    /** Runs one AppData call with a storing callback and returns its result (or the error). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T call(java.util.function.Consumer<Callback> appDataCall) {
        AtomicReference<Object> into = new AtomicReference<>();
        // The raw Callback lets callers pass cb to AppData methods whatever their reply type.
        appDataCall.accept(callback(into));
        waitFor("a server reply", () -> into.get() != null);
        // The cast is unchecked: on failure the stored RetrofitError or text is returned, and any
        // type mismatch only surfaces where the caller uses the value.
        return (T) into.get();
    }

    /** Posts a chat message through the stand-in server's EaseMob relay (from/to are chat ids). */
    public static void chat(String from, String to, String text) {
        com.squareup.okhttp.RequestBody form = new com.squareup.okhttp.FormEncodingBuilder()
                .add("from", from).add("to", to).add("text", text).build();
        try {
            // This is a synchronous OkHttp call on the test thread, so the relay has the message
            // when the method returns; the body is closed to free the connection.
            new com.squareup.okhttp.OkHttpClient().newCall(new com.squareup.okhttp.Request.Builder()
                    .url(AppData.URLs.URL_API + "/easemob/send.imybest").post(form).build()).execute().body().close();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts an activity with its intent, as the app would. */
    public static <A extends Activity> A start(Class<A> cls, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the screen is laid out
        // before the test touches its views.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that the app last asked to open (the next started activity of the application). */
    public static Activity startNext() {
        // Takes the intent off the application's queue, so a second call sees the next one.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity was started", next != null);
        try {
            // The activity is built from the intent's component class name and receives that same
            // intent, extras included.
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app asks to open cls (other started screens are passed over); returns that intent. */
    public static Intent awaitStarted(Class<? extends Activity> cls) {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor("start of " + cls.getSimpleName(), () -> {
            // Each poll empties the queue up to the first match: intents for other screens are
            // dropped, and anything after the match stays queued.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found.set(i);
                    return true;
                }
            return false;
        });
        return found.get();
    }

    /** Runs action, waits for a new message box (not a progress dialog) and returns its message. */
    public static String messageBox(Runnable action) {
        // Remembered so that a dialog already shown before the action does not count as its
        // result.
        android.app.AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor("a message box", () -> {
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so a loading spinner would otherwise be taken
            // for the message box.
            return d != null && d != before && !(d instanceof android.app.ProgressDialog);
        });
        return String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Taps the face view, picks an album photo and lets the system crop write a 500x500 JPEG; returns that file. */
    public static java.io.File albumPhoto(Activity a, int faceId) {
        a.findViewById(faceId).performClick();
        // Item 1 of the chooser dialog that the face view opens leads to the album pick.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        org.robolectric.shadows.ShadowActivity screen = shadowOf(a);
        Intent pick = screen.getNextStartedActivityForResult().intent;
        // The pick must be answered before the crop request exists; the content URI is only passed
        // on, and nothing is read from it here.
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        // The crop request names its output file through MediaStore.EXTRA_OUTPUT, and the JPEG is
        // written there as a cropper would.
        java.io.File cropped = new java.io.File(((android.net.Uri) crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cropped)) {
            android.graphics.Bitmap.createBitmap(500, 500, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // The crop is answered only after the file is complete, so the screen reads a whole image.
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("crop", "true"));
        return cropped;
    }

    /** The bytes served at a photo's address. */
    public static byte[] served(String url) {
        // Fetches through a plain java.net connection, outside retrofit, so the bytes come
        // straight from the server.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the last toast, or null. */
    public static String lastToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    /** The text of the TextView (or Button) with this id in a view, or in a screen. */
    public static String text(android.view.View v, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if no such view exists.
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** Types into the EditText with this id. */
    public static void type(Activity a, int id, String text) {
        ((android.widget.EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the view with this id and returns the message box it shows. */
    public static String click(Activity a, int id) {
        // Fails by timeout if the click shows no new message box within 10 s.
        return messageBox(() -> a.findViewById(id).performClick());
    }

    /** Clicks the view with this id and returns the dialog it opens. */
    public static android.app.AlertDialog dialogOf(Activity a, int id) {
        a.findViewById(id).performClick();
        // Returns the latest dialog, which is the earlier one if the click opened none.
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog's OK button. */
    public static void ok(android.app.AlertDialog d) {
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that the button's handler, and anything it posts, has run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
