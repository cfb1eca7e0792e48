package com.belsatec.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belsatec.weight.ui.login.LoginEntryActivity;
import com.belsatec.weight.ui.main.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** A1 the splash, A2 the update offer, A3 the old-app removal prompt, A10 double Back to leave. */
@RunWith(AppTestRunner.class)
public class StartJobsTest {

    private static void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails if the manifest's launcher is not the splash, so the tests go through the same
        // entry a real start uses.
        assertEquals(AppStart.class.getName(), launcher.getComponent().getClassName());
        TestSupport.start(AppStart.class, launcher);
    }

    /** The last message box shown (the first-download progress comes after it). */
    private static AlertDialog lastBox() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Searched from the end. ProgressDialog is itself an AlertDialog, so it is skipped
        // explicitly, or the download progress would be returned.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog))
                return (AlertDialog) shown.get(i);
        throw new AssertionError("no message box");
    }

    /** The splash's version request is answered and its offer stored before home reads it. */
    private static void awaitOffer(int version) {
        // Waits on the stored updater because the splash's version request finishes
        // asynchronously; home built earlier could read no offer.
        TestSupport.waitFor("the offer of version " + version,
                () -> AppConfig.getUpdater() != null && AppConfig.getUpdater().getVersion() == version);
    }

    @Test
    public void theSplashChecksTheVersionThenHandsOverToSignInOrHome() {
        launch();
        // With no user signed in the splash goes to sign-in. The server's version is not newer, so
        // no updater is stored.
        TestSupport.awaitStarted(LoginEntryActivity.class);
        assertTrue(AppConfig.isStarted());
        assertNull("the server's version is not newer", AppConfig.getUpdater());

        TestSupport.signedInUser("启动");
        launch();
        // Once a user is signed in, the same start ends on the home screen.
        TestSupport.awaitStarted(MainActivity.class);
    }

    /** With the server offering a newer version the home screen offers it; a forced one has no cancel. */
    @Test
    public void aNewerVersionIsOfferedOptionalOrForced() {
        StandInServer server = StandInServer.shared();
        try {
            TestSupport.signedInUser("更新");
            // Version 2 is not forced: its offer has a visible cancel button and can be dismissed.
            server.publishVersion(2, "2.0", false, "新版本 2.0");
            launch();
            awaitOffer(2);
            // awaitStarted returns the intent the splash started, and the home screen is built
            // from it so it sees the stored offer.
            MainActivity home = TestSupport.start(MainActivity.class, TestSupport.awaitStarted(MainActivity.class));
            AlertDialog offer = lastBox();
            assertEquals(home.getString(R.string.new_version), shadowOf(offer).getTitle().toString());
            assertEquals("新版本 2.0", shadowOf(offer).getMessage().toString());
            assertTrue(offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
            assertTrue(shadowOf(offer).isCancelable());

            // A forced version 3 replaces the offer, with no cancel button and no dismissal.
            server.publishVersion(3, "3.0", true, "必须更新");
            launch();
            awaitOffer(3);
            home = TestSupport.start(MainActivity.class, TestSupport.awaitStarted(MainActivity.class));
            offer = lastBox();
            assertFalse(offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
            assertFalse(shadowOf(offer).isCancelable());
            // Accepting opens a view of the APK under the API's download path. Idling the looper
            // lets the click's handler run first.
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(AppData.URLs.URL_API + "/download/weight-3.0.apk", view.getDataString());
        } finally {
            // Restores the server's default version, even after a failed assertion, so later tests
            // on the shared server get no offer.
            server.publishVersion(1, "1.0", false, "十二篮体重管理 1.0");
        }
    }

    @Test
    public void theOldAppIsOfferedForRemoval() {
        TestSupport.signedInUser("旧版");
        // Registering a package under the old app's name is enough for home to find it installed.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.chamobile.iweight";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        MainActivity home = TestSupport.start(MainActivity.class, null);
        AlertDialog prompt = lastBox();
        assertEquals(home.getString(R.string.uninstall_confirm), shadowOf(prompt).getMessage().toString());
        assertEquals(home.getString(R.string.uninstall), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting asks the system to delete that package through a package: URI.
        Intent delete = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.chamobile.iweight", delete.getDataString());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        TestSupport.signedInUser("退出");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = screen.get();
        // The first press only warns with a toast.
        home.onBackPressed();
        assertEquals(home.getString(R.string.app_exit_warning), TestSupport.lastToast());
        assertFalse(home.isFinishing());
        // 2.1 s of looper time passes, beyond the two-second window, so the next press counts as a
        // new first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertFalse("the first press has run out", home.isFinishing());
        // Within the window the second press finishes the screen.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        screen.pause().stop().destroy();
        // Any receiver whose class name starts with MainActivity's name, inner classes included,
        // must be gone after destroy.
        assertTrue("the chat message receiver is released", shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
                .stream().noneMatch(r -> r.getBroadcastReceiver().getClass().getName().startsWith(MainActivity.class.getName())));
    }
}
