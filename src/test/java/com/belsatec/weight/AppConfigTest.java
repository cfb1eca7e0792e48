/*
 * Checks AppConfig's version bookkeeping against its shared preferences: the started flag, the
 * test for an update from an older line, and the wipe of old data.
 */
package com.belsatec.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belsatec.weight.model.Weight;

import org.junit.Test;
import org.junit.runner.RunWith;

/** AppConfig: the version bookkeeping of the splash. */
@RunWith(AppTestRunner.class)
public class AppConfigTest {

    /** The splash wipes what a version other than this one or a 4.x one kept; a restart of this version keeps all. */
    @Test
    public void onlyAnUpdateFromAnOlderLineWipesTheOldData() {
        assertFalse(AppConfig.isStarted());
        AppConfig.setLastVersion();
        assertTrue(AppConfig.isStarted());
        // Right after setLastVersion the stored version is the current one, so this is not an
        // update from an older line. The next check shows 4.2 counts the same way.
        assertFalse(AppConfig.isNotUpdateFromV4());
        last("4.2");
        assertFalse(AppConfig.isNotUpdateFromV4());

        // 3.1 is older than the 4.x line, so a cookie and a weight row are stored to see the wipe
        // clear both.
        last("3.1");
        assertTrue(AppConfig.isNotUpdateFromV4());
        AppConfig.setCookie("old");
        Weight w = new Weight();
        w.setWeightDate("2015-01-01");
        AppData.Db.addWeight(w);
        AppConfig.clearOldVerisonData();
        assertEquals("", AppConfig.getCookie());
        assertNull(AppData.Db.getWeight(0));
    }

    private static void last(String version) {
        // Writes last_version straight into the app_config preferences. commit() writes
        // synchronously, so AppConfig reads the new value at once.
        AppContext.getInstance().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("last_version", version).commit();
    }
}
