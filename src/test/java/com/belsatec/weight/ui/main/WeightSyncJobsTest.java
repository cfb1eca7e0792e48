/*
 * Drives MainActivity's first-start download and its later refresh sync end to end. Weights and a
 * sport record are posted to the server as the signed-in user, and the activity is then started.
 * The test waits until the local database, the server's weight list and the weight tab all agree.
 * post and serverWeights are public static so other tests can seed or read the server the same
 * way. Both need a signed-in user with a cookie before they are called.
 */
package com.belsatec.weight.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Sport;
import com.belsatec.weight.model.Weight;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** N1: the first download of history on the first start, and the sync after each user refresh. */
@RunWith(AppTestRunner.class)
public class WeightSyncJobsTest {

    @Test
    public void firstStartDownloadsHistoryAndLaterRefreshesSyncNewWeights() {
        // This must come first, because post reads the cookie and the user id from AppConfig when
        // it builds each URL.
        TestSupport.signedInUser("同步");
        // Weighed and walked on another phone.
        post("/app/saveWeight.imybest", "weight=75.0&bodyFat=24.0&weightAt=2024-03-01 08:00:00");
        post("/app/saveWeight.imybest", "weight=74.0&bodyFat=23.5&weightAt=2024-03-02 08:00:00");
        post("/app/saveSport.imybest", "stepCount=5000&calorie=200&distance=3.5&dateMark=2024-03-02&syncAt=2024-03-02 20:00:00");
        // There is no download stamp yet, so starting MainActivity takes the first-start path.
        assertNull(AppConfig.getDownloaded());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The progress dialog is picked out by its message because other dialogs may be shown as
        // well; get() fails the test if none matches.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
                && c.get().getString(R.string.first_downloading).equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))).findFirst().get();
        // The user cannot cancel the first download.
        assertFalse(shadowOf(progress).isCancelable());
        TestSupport.waitFor("first download", () -> !progress.isShowing());
        // Ascending timestamp order puts the newer weighing, 74.0, at index 1.
        List<Weight> ws = new Select().from(Weight.class).orderBy("timestamp ASC").execute();
        assertEquals(2, ws.size());
        assertEquals(74.0f, ws.get(1).getWeight(), 0.01f);
        assertEquals("2024-03-02", ws.get(1).getWeightDate());
        // The server's copy of the downloaded weight now carries the local row id; the trailing
        // comma stops an id such as 1 from matching 12.
        assertTrue(serverWeights().contains("\"weightId\":" + ws.get(1).getId() + ","));
        // Nothing is left pending upload once the download has finished.
        assertTrue(AppData.Db.getNeedUploadWeightList().isEmpty());
        Sport s = new Select().from(Sport.class).executeSingle();
        assertEquals(5000, s.getStepCount());
        assertTrue(AppConfig.getDownloaded() != null);
        TextView weight = c.get().findViewById(R.id.weight);
        TestSupport.waitFor("tab refresh", () -> "74.0".equals(weight.getText().toString()));

        // Weighed again elsewhere: the next user refresh (1 s after resume) syncs 2 s later.
        post("/app/saveWeight.imybest", "weight=73.0&bodyFat=23.0&weightAt=2024-03-03 08:00:00");
        // Pausing and then resuming triggers the user refresh; the wait below covers its delay.
        c.pause().resume();
        TestSupport.waitFor("sync", () -> "73.0".equals(weight.getText().toString()));
        assertEquals(3, new Select().from(Weight.class).count());
        // The refresh sync runs without showing the first-download dialog again.
        assertFalse(progress.isShowing());
    }

    /** The signed-in user's weights on the server (JSON of getWeights since 2014). */
    public static String serverWeights() {
        return post("/app/getWeights.imybest", "weightAt=2014-01-01 00:00:00");
    }

    /** A form POST to the stand-in server as the signed-in user; returns the reply. */
    public static String post(String path, String form) {
        try {
            // Authentication travels in the query string, so this must run after sign-in; the form
            // itself goes in the body.
            HttpURLConnection h = (HttpURLConnection) new URL(AppData.URLs.URL_API + path + "?authenticationId="
                    + AppConfig.getCookie() + "&userId=" + AppConfig.getCurrentUser().getUserId()).openConnection();
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            StringBuilder body = new StringBuilder();
            // Only the values are URL-encoded, so a value like "08:00:00" gets its colons encoded
            // while keys stay as written. The limit of 2 keeps any '=' inside a value, but every
            // pair needs an '=' or p[1] throws.
            for (String kv : form.split("&")) {
                String[] p = kv.split("=", 2);
                body.append(body.length() == 0 ? "" : "&").append(p[0]).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
            }
            try (OutputStream out = h.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = h.getInputStream()) {
                in.transferTo(reply);
            }
            String json = reply.toString("UTF-8");
            // Any reply without code 0 fails the test, with the path and the reply in the message.
            assertTrue(path + ": " + json, json.contains("\"code\":0"));
            return json;
        } catch (java.io.IOException e) {
            // IO failures become test failures, so callers handle no checked exceptions.
            throw new AssertionError(e);
        }
    }
}
