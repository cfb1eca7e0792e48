/*
 * Drives the settings screen under the app's test runner. One test signs a user in, stores a
 * weight and a download mark, taps sign-out, and checks that the sign-in entry opens with the
 * session values and stored weights cleared. The other test finds the disclaimer row by its item
 * id and checks the page address handed to the web view.
 */
package com.belsatec.weight.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.ui.common.CommonWebviewActivity;
import com.belsatec.weight.ui.login.LoginEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A9 sign out from the settings; A7 the disclaimer row of the settings. */
@RunWith(AppTestRunner.class)
public class SignOutJobsTest {

    @Test
    public void signOutWipesTheAccountAndShowsTheSignInEntry() {
        TestSupport.signedInUser("登出");
        // The stored weight and the download date give sign-out something to clear, so the
        // assertions after the click would fail if either were left behind.
        Weight w = new Weight();
        w.setWeight(66);
        w.setWeightDate(new Date().getYyyyMMddDate());
        AppData.Db.addWeight(w);
        AppConfig.setDownloaded(new Date());

        SettingActivity a = TestSupport.start(SettingActivity.class, null);
        a.findViewById(R.id.signout).performClick();
        // Sign-out ends by starting the entry screen, so the stored values are only read once that
        // start has been seen.
        TestSupport.awaitStarted(LoginEntryActivity.class);
        assertNull(AppConfig.getCurrentUser());
        assertEquals("", AppConfig.getCookie());
        assertNull(AppConfig.getLogged());
        assertNull(AppConfig.getDownloaded());
        assertEquals(0, new Select().from(Weight.class).count());
    }

    @Test
    public void theDisclaimerOpensFromTheSettings() {
        TestSupport.signedInUser("声明");
        SettingActivity a = TestSupport.start(SettingActivity.class, null);
        ListView list = a.findViewById(R.id.listview);
        // Rows are matched by adapter item id, which here is the label's string resource, so the
        // search does not depend on row order. The click passes that id back as the row id.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == R.string.setting_disclaimer)
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
        Intent page = TestSupport.awaitStarted(CommonWebviewActivity.class);
        assertEquals(AppData.URLs.URL_API + "/disclaimer.imybest", page.getStringExtra("extra_obj1"));
    }
}
