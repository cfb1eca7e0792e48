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

    private static int accounts;

    private TestSupport() {
    }

    /** Runs the main looper (retrofit posts its callbacks there) until cond holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new 11-digit phone number, unique in this JVM (the stand-in server lives as long as the JVM). */
    public static String newPhone() {
        return String.format("139%08d", ++accounts + (int) (ProcessHandle.current().pid() % 1000) * 10000);
    }

    /** Registers an account through AppData.signup and signs it in through AppData.signin; returns its phone. */
    public static String signedInUser(String nickname) {
        String phone = newPhone();
        AtomicReference<Object> done = new AtomicReference<>();
        AppData.signup(nickname, phone, "123456", 30, 170, 70f, 1, "1990-01-01", 1, null, null, null, callback(done));
        waitFor("sign-up", () -> done.get() != null);
        assertTrue("sign-up failed: " + done.get(), done.get() instanceof Result && ((Result<?>) done.get()).isSuccess());
        AtomicReference<Object> login = new AtomicReference<>();
        AppData.signin(phone, "123456", TestSupport.<Result<Login>>callback(login));
        waitFor("sign-in", () -> login.get() != null);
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
                into.set(error == null ? "failure" : error);
            }
        };
    }

    /** Starts an activity with its intent, as the app would. */
    public static <A extends Activity> A start(Class<A> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that the app last asked to open (the next started activity of the application). */
    public static Activity startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity was started", next != null);
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the last toast, or null. */
    public static String lastToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }
}
