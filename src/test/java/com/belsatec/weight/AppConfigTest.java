package com.belsatec.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Goal;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Version;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.GroupTopic;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.wellevex.shadow.Shadow;

import org.junit.Test;
import org.junit.runner.RunWith;

/** AppConfig: what it keeps comes back as it was stored; defaults; the version bookkeeping of the splash. */
@RunWith(AppTestRunner.class)
public class AppConfigTest {

    @Test
    public void theAccountComesBackAsStored() {
        User user = Result.parse("{\"userId\":5,\"nickname\":\"五\"}", User.class);
        user.setUsername("13900000005");
        user.setPassword("pw1234");
        AppConfig.setCurrentUser(user);
        User back = AppConfig.getCurrentUser();
        assertEquals(5, back.getUserId());
        assertEquals("五", back.getNickname());
        assertEquals("13900000005", back.getUsername());
        assertEquals("pw1234", back.getPassword());
        assertEquals(StringUtils.getMd5Hash("13900000005"), AppConfig.getEasyMobUser());

        assertEquals("", AppConfig.getCookie());
        AppConfig.setCookie("abc");
        assertEquals("abc", AppConfig.getCookie());
        AppConfig.setCookie(null);
        assertEquals("", AppConfig.getCookie());

        assertEquals(-1, AppConfig.getFamilyMainUserId());
        AppConfig.setFamilyMainUserId(9);
        assertEquals(9, AppConfig.getFamilyMainUserId());
        AppConfig.setFamilyMainUserId(null);
        assertEquals(-1, AppConfig.getFamilyMainUserId());

        Date logged = new Date(2020, 1, 2, 3, 4, 5);
        AppConfig.setLogged(logged);
        AppConfig.setDownloaded(logged);
        assertEquals(logged.getTimestamp(), AppConfig.getLogged().getTimestamp());
        assertEquals(logged.getTimestamp(), AppConfig.getDownloaded().getTimestamp());
        AppConfig.setDownloaded(null);
        AppConfig.setCurrentUser(null);
        assertNull(AppConfig.getDownloaded());
        assertNull(AppConfig.getCurrentUser());
    }

    @Test
    public void objectsAndFlagsComeBack() {
        Goal goal = new Goal(60, 12, 1577836800000L);
        AppConfig.setGoalPreparation(goal);
        assertEquals(60, AppConfig.getGoalPreparation().getGoal_weight());
        assertEquals(goal.getEndDate().getYyyyMMddDate(), AppConfig.getGoalPreparation().getEndDate().getYyyyMMddDate());

        Shadow.Device band = new Shadow.Device();
        band.setName("SHADOW");
        band.setAddress("00:11:22:33:44:55");
        AppConfig.setShadowDevice(band);
        assertEquals("00:11:22:33:44:55", AppConfig.getShadowDevice().getAddress());
        AppConfig.setShadowDevice(null);
        assertNull(AppConfig.getShadowDevice());

        List<GroupTopic> topics = new Gson().fromJson("[{\"typeId\":1,\"typeName\":\"运动\",\"childrenType\":"
                + "[{\"typeId\":11,\"typeName\":\"跑步\"}]}]", new TypeToken<List<GroupTopic>>() { }.getType());
        AppConfig.setTopics(topics);
        GroupTopic child = AppConfig.getTopics().get(0).getChildrenType().get(0);
        assertEquals("跑步", child.getTypeName());

        AppConfig.setUpdater(new Gson().fromJson("{\"version\":2,\"newVersion\":true,\"force\":true,\"url\":\"u\",\"content\":\"c\"}", Version.class));
        assertTrue(AppConfig.getUpdater().isForce());
        assertEquals(2, AppConfig.getUpdater().getVersion());

        assertTrue(AppConfig.isClickNodata());
        AppConfig.setClickNodata();
        assertFalse(AppConfig.isClickNodata());
        assertTrue(AppConfig.isWeightLowerGoal(7));
        AppConfig.setWeightLowerGoal(7);
        assertFalse(AppConfig.isWeightLowerGoal(7));
        assertTrue(AppConfig.isWeightLowerGoal(8));
        assertFalse(AppConfig.getConfigurationSynchronized());
        AppConfig.setConfigurationSynchronized(true);
        assertTrue(AppConfig.getConfigurationSynchronized());
    }

    /** The splash wipes what a version other than this one or a 4.x one kept; a restart of this version keeps all. */
    @Test
    public void onlyAnUpdateFromAnOlderLineWipesTheOldData() {
        assertFalse(AppConfig.isStarted());
        AppConfig.setLastVersion();
        assertTrue(AppConfig.isStarted());
        assertFalse(AppConfig.isNotUpdateFromV4());
        last("4.2");
        assertFalse(AppConfig.isNotUpdateFromV4());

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
        AppContext.getInstance().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("last_version", version).commit();
    }
}
