/*
 * Drives the friend screens end to end: the account signed in last follows the earlier one, whose
 * UserSpaceActivity must then count one fan and open FriendActivity on its fans page, and
 * AddFriendActivity is searched with an empty, a unique and an unknown nickname. Lists are read
 * through UserSpaceJobsTest's list and rows helpers, and anything that shows up later is awaited
 * with waitFor before it is asserted.
 */
package com.belsatec.weight.ui.usercenter.friend;

import static com.belsatec.weight.TestSupport.call;
import static com.belsatec.weight.TestSupport.lastToast;
import static com.belsatec.weight.TestSupport.signedInUser;
import static com.belsatec.weight.TestSupport.start;
import static com.belsatec.weight.TestSupport.startNext;
import static com.belsatec.weight.TestSupport.waitFor;
import static com.belsatec.weight.ui.usercenter.UserSpaceJobsTest.list;
import static com.belsatec.weight.ui.usercenter.UserSpaceJobsTest.openSpace;
import static com.belsatec.weight.ui.usercenter.UserSpaceJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.usercenter.UserSpaceActivity;
import com.belsatec.weight.ui.usercenter.UserSpaceJobsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** I6 follows and fans lists, I7 finding users by nickname. */
@RunWith(AppTestRunner.class)
public class FriendJobsTest {

    /**
     * Runs after every test, failed ones included, so the clean-up shared with UserSpaceJobsTest
     * also follows the tests here.
     */
    @After
    public void offTheBus() {
        UserSpaceJobsTest.spacesOffTheBus();
    }

    @Test
    public void fansAndFollowsOfAUser_fromTheUserSpace() {
        signedInUser("被关注者");
        User star = AppConfig.getCurrentUser();
        signedInUser("关注者");
        // Each getCurrentUser() is read right after its sign-in, so star and fan are two different
        // accounts, and the follow below is made as the fan, the one signed in last.
        User fan = AppConfig.getCurrentUser();
        assertTrue(((Result<?>) call(cb -> AppData.follow(star.getUserId(), cb))).isSuccess());

        UserSpaceActivity space = openSpace(star);
        waitFor("fans count", () -> "1".equals(((TextView) space.findViewById(R.id.fans)).getText().toString()));
        space.findViewById(R.id.ll_fans).performClick();
        FriendActivity friends = (FriendActivity) startNext();
        // Page 1 is the fans page and page 0 the follows page, as the fragment tags below show.
        assertEquals(1, ((android.support.v4.view.ViewPager) friends.findViewById(R.id.pager)).getCurrentItem());

        // FragmentPagerAdapter tags each page's fragment "android:switcher:" + pager id + ":" +
        // position.
        ListView fans = list(friends.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView());
        waitFor("fans", () -> rows(fans).getCount() == 1 && rows(fans).getItem(0) != null);
        assertEquals(fan.getUserId(), ((User) rows(fans).getItem(0)).getUserId());
        assertEquals("关注者", ((TextView) rows(fans).getView(0, null, fans).findViewById(R.id.name)).getText().toString());
        ListView follows = list(friends.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView());
        waitFor("follows", () -> rows(follows).getCount() == 1);
        assertNull(rows(follows).getItem(0)); // the star follows nobody: the placeholder row

        // Position 1 is clicked although the fan is item 0 of rows(fans), so click positions here
        // run one ahead of the adapter's items.
        fans.performItemClick(null, 1, 0);
        // Under Robolectric the intent is only recorded, so the started screen and its extra are
        // read back from the shadow.
        Intent next = shadowOf(friends).getNextStartedActivity();
        assertEquals(UserSpaceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(fan.getUserId(), ((User) next.getSerializableExtra("extra_obj1")).getUserId());
    }

    @Test
    public void findUsersByNickname_emptyKeywordAndNoneFound() {
        // A per-run suffix keeps the searched nickname unique. The remainder is below 1000000007,
        // so it takes at most six base-36 characters (36^6 = 2176782336); for example, a remainder
        // of 71 gives "1z".
        String token = Long.toString(System.nanoTime() % 1000000007L, 36);
        signedInUser("找我" + token);
        signedInUser("寻找者");
        AddFriendActivity search = start(AddFriendActivity.class, new Intent());
        EditText keyword = search.findViewById(R.id.keyword);
        ListView found = list(search.getWindow().getDecorView());

        // With an empty keyword the toast is checked without waiting, so it must already be shown
        // when performClick returns.
        search.findViewById(R.id.iv_search).performClick();
        assertEquals("请输入昵称!", lastToast());

        keyword.setText("找我" + token);
        search.findViewById(R.id.iv_search).performClick();
        // Exactly one row is expected because only the first account has this run's nickname.
        waitFor("search result", () -> rows(found).getCount() == 1);
        assertEquals("找我" + token, ((User) rows(found).getItem(0)).getNickname());
        found.performItemClick(null, 1, 0);
        assertEquals(UserSpaceActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        keyword.setText("无此人" + token);
        search.findViewById(R.id.iv_search).performClick();
        // The not-found toast is awaited, and then the list must be empty, so the earlier hit is
        // not left showing.
        waitFor("none found", () -> search.getString(R.string.user_not_found).equals(lastToast()));
        assertEquals(0, rows(found).getCount());
    }
}
