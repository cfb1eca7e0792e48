/*
 * Tests a user's space screen against the server the tests use: its header counts, its follow
 * button, and the two pager tabs of weekly progress and posts. Helpers seed another user's weights
 * and one post, open spaces through an intent, and find each tab's fragment by the tag the pager
 * gives it. Every opened space goes into a static list. After each test, those spaces and their
 * tab fragments are unregistered from the default EventBus; PrivateMessageJobsTest calls the same
 * cleanup. The list and rows helpers are public so that other tests can read pull-to-refresh lists
 * the same way.
 */
package com.belsatec.weight.ui.usercenter;

import static com.belsatec.weight.TestSupport.call;
import static com.belsatec.weight.TestSupport.lastToast;
import static com.belsatec.weight.TestSupport.signedInUser;
import static com.belsatec.weight.TestSupport.start;
import static com.belsatec.weight.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.bus.HideUserCenterLayoutEvent;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.common.GalleryActivity;
import com.belsatec.weight.ui.login.SigninActivity;
import com.belsatec.weight.ui.main.dynamic.DynamicDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import standin.StandInServer;

/** I1-I5: a user's space with its counts, follow button, progress and posts tabs. */
@RunWith(AppTestRunner.class)
public class UserSpaceJobsTest {

    /** A page of the user space's pager (0 progress, 1 posts) once its fragment has its view. */
    static View tab(UserSpaceActivity space, int page) {
        // The tag has the form FragmentPagerAdapter gives its fragments: the pager id plus the
        // page index. It therefore only finds tabs the pager has already made. The assertion fails
        // the test instead of returning null.
        Fragment f = space.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        assertTrue("tab " + page + " not made", f != null && f.getView() != null);
        return f.getView();
    }

    public static ListView list(View root) {
        // The layout's listview id is a PullToRefreshListView. The plain ListView inside it is
        // what holds the adapter and the rows.
        return ((PullToRefreshListView) root.findViewById(R.id.listview)).getRefreshableView();
    }

    /** The app's own adapter behind a pull-to-refresh list (which adds a header row). */
    public static Adapter rows(ListView list) {
        Adapter a = list.getAdapter();
        // With a header added, getAdapter returns a HeaderViewListAdapter whose positions are
        // shifted by one. Unwrapping it gives the app's adapter, where position 0 is the first
        // data row.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Stores a weight taken days ago and uploads it as the app does. */
    static void weighed(float kg, int daysAgo) {
        Weight w = new Weight();
        w.setWeight(kg);
        // The day offset sets the weight's timestamp. For example, 8 and 1 days ago are seven days
        // apart, which the progress assertions expect as two weekly rows.
        w.setTimestamp(new Date().addDay(-daysAgo).getUnixTimestamp());
        w.save();
        // Saving only stores the weight locally. The upload is what puts it on the server, where
        // the viewer's copy of this user's space reads it.
        assertTrue(((Result<?>) call(cb -> AppData.upload_weights(cb))).isSuccess());
    }

    /** Signs in another user, who loses 1.5 kg in a week and posts once, then the viewer; returns the other user. */
    private static User otherWhoLostAndPosted(String otherName, String post, String viewerName) {
        signedInUser(otherName);
        User other = AppConfig.getCurrentUser();
        // 72 kg followed by 70.5 kg gives the 1.5 kg loss that both the header and the newest
        // progress row later show.
        weighed(72f, 8);
        weighed(70.5f, 1);
        assertTrue(((Result<?>) call(cb -> AppData.put_dynamic(post, null, 0, cb))).isSuccess());
        // Signing the viewer in last leaves the viewer as the current user, so the returned user's
        // space is seen from outside.
        signedInUser(viewerName);
        return other;
    }

    /**
     * Holds every space opened during a test, recreated ones included, until spacesOffTheBus
     * clears it.
     */
    private static final List<UserSpaceActivity> spaces = new ArrayList<>();

    /** Opens a user's space (null: one's own), as UI.startSpace does. */
    public static UserSpaceActivity openSpace(User user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserSpaceActivity.class);
        // Without the extra, the space shows the signed-in user's own, as the own-space test
        // relies on.
        if (user != null)
            intent.putExtra("extra_obj1", user);
        UserSpaceActivity space = start(UserSpaceActivity.class, intent);
        spaces.add(space);
        return space;
    }

    /** Spaces are never destroyed here: take them and their tabs off the (static) bus for later tests. */
    @After
    public void offTheBus() {
        spacesOffTheBus();
    }

    public static void spacesOffTheBus() {
        EventBus bus = EventBus.getDefault();
        for (UserSpaceActivity space : spaces) {
            if (bus.isRegistered(space))
                bus.unregister(space);
            for (int page = 0; page < 2; page++) {
                // Both pages are looked up by the pager tag; a page that was never made comes back
                // null and is skipped.
                Object tab = space.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
                if (tab != null && bus.isRegistered(tab))
                    bus.unregister(tab);
            }
        }
        // Clearing the list means the next test only unregisters the spaces it opened itself.
        spaces.clear();
    }

    @Test
    public void anotherUsersSpace_countsFollowProgressAndPostsWithLikeAndOpen() {
        User other = otherWhoLostAndPosted("空间乙", "乙的第一条", "空间甲");

        UserSpaceActivity space = openSpace(other);
        // The weight count arrives from the server after opening, so the test waits for the seeded
        // 1.5 before reading the other fields.
        waitFor("the server's counts", () -> text(space.getWindow().getDecorView(), R.id.weight).equals("1.5"));
        View root = space.getWindow().getDecorView();
        assertEquals("空间乙", text(root, R.id.nickname));
        assertEquals("0", text(root, R.id.fans));
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_btn).getVisibility());
        assertEquals(space.getString(R.string.add_follow), text(root, R.id.btn_follow));

        // I3: follow, then unfollow
        root.findViewById(R.id.btn_follow).performClick();
        waitFor("follow", () -> "关注成功".equals(lastToast()));
        assertEquals(space.getString(R.string.cancel_follow), text(root, R.id.btn_follow));
        root.findViewById(R.id.btn_follow).performClick();
        waitFor("unfollow", () -> "取消关注成功".equals(lastToast()));
        assertEquals(space.getString(R.string.add_follow), text(root, R.id.btn_follow));
        // Following through AppData while the button still says follow makes the next tap a second
        // follow. The server refuses it, and the button keeps its follow label.
        assertTrue(((Result<?>) call(cb -> AppData.follow(other.getUserId(), cb))).isSuccess()); // elsewhere
        root.findViewById(R.id.btn_follow).performClick();
        waitFor("refused follow", () -> "您已经关注过了".equals(lastToast()));
        assertEquals(space.getString(R.string.add_follow), text(root, R.id.btn_follow));

        // fast scrolling of a tab hides and shows the chat/follow row
        EventBus.getDefault().post(new HideUserCenterLayoutEvent(true));
        assertEquals(View.GONE, root.findViewById(R.id.ll_btn).getVisibility());
        EventBus.getDefault().post(new HideUserCenterLayoutEvent(false));
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_btn).getVisibility());

        // I4: the weekly progress, newest week first: 1.5 kg lighter than the week before
        ListView progress = list(tab(space, 0));
        // There are two rows, one for each week holding a weight, and row 0 is the newest week.
        waitFor("progress rows", () -> rows(progress).getCount() == 2);
        View week = rows(progress).getView(0, null, progress);
        assertEquals("1.5", text(week, R.id.tv_lose_weight));
        assertEquals("体重比上周轻", text(week, R.id.tv_lose_weight_label));

        // I5: the other user's post: like it, then open it
        ListView posts = list(tab(space, 1));
        waitFor("posts", () -> rows(posts).getCount() == 1);
        View row = rows(posts).getView(0, null, posts);
        // The delete button is hidden on another user's post; the own-space test checks that it is
        // visible on one's own.
        assertEquals(View.GONE, row.findViewById(R.id.btn_delete).getVisibility());
        row.findViewById(R.id.cb_blog_listitem_liked).performClick();
        waitFor("like", () -> ((Dynamic) rows(posts).getItem(0)).getLikeCount() == 1);
        assertEquals(space.getString(R.string.msg_blog_like_plus), lastToast());
        // Position 1 skips the list header, so this opens the single post. The started intent is
        // read from the shadow rather than waited for.
        posts.performItemClick(null, 1, 1);
        Intent detail = shadowOf(space).getNextStartedActivity();
        assertEquals(DynamicDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(((Dynamic) rows(posts).getItem(0)).getTopicId(),
                ((Dynamic) detail.getSerializableExtra("extra_obj1")).getTopicId());
    }

    @Test
    public void ownSpace_hidesButtons_photoFullScreen_deletesOwnPost() throws IOException {
        signedInUser("自己");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        assertTrue(((Result<?>) call(cb -> AppData.profile("自己", 170, 30, 1, "", 70f, "1990-01-01", 1, photo, cb))).isSuccess());
        assertTrue(((Result<?>) call(cb -> AppData.put_dynamic("我的一条", null, 0, cb))).isSuccess());

        UserSpaceActivity space = openSpace(null);
        View root = space.getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.ll_btn).getVisibility());
        EventBus.getDefault().post(new HideUserCenterLayoutEvent(false)); // ignored on one's own space
        assertEquals(View.GONE, root.findViewById(R.id.ll_btn).getVisibility());
        root.findViewById(R.id.face).performClick();
        Intent gallery = shadowOf(space).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery gets an array holding only the current user's photo address.
        assertArrayEquals(new String[]{AppConfig.getCurrentUser().getPhoto()},
                (String[]) gallery.getSerializableExtra("extra_obj2"));

        // no weights: the progress tab shows its no-data view
        View noData = tab(space, 0).findViewById(R.id.no_data);
        // No weights were uploaded for this user, so the progress tab is checked for its no-data
        // view instead of for rows.
        waitFor("empty progress", () -> noData.getVisibility() == View.VISIBLE);

        ListView posts = list(tab(space, 1));
        waitFor("own post", () -> rows(posts).getCount() == 1);
        View row = rows(posts).getView(0, null, posts);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_delete).getVisibility());
        row.findViewById(R.id.btn_delete).performClick();
        // Deleting asks for confirmation first, and the latest dialog's positive button gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> rows(posts).getCount() == 0);
    }

    @Test
    public void aRecreatedSpace_restoresBothTabsForTheSameUser() {
        User other = otherWhoLostAndPosted("重建乙", "乙的话题", "重建甲");

        ActivityController<UserSpaceActivity> screen = Robolectric.buildActivity(UserSpaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserSpaceActivity.class).putExtra("extra_obj1", other)).setup();
        // The activity is built with a controller instead of openSpace, so it is added by hand to
        // be taken off the bus after the test.
        spaces.add(screen.get());
        waitFor("the posts tab", () -> shown(screen.get(), 1) == 1);
        screen.recreate(); // the screen turns: the system makes the tabs again from their saved state
        // recreate replaces the activity, so screen.get() now returns a new instance, which is
        // recorded as well.
        UserSpaceActivity again = screen.get();
        spaces.add(again);
        // Two progress rows and one post show that each restored tab still loads the other user
        // and not the viewer.
        waitFor("both tabs of the same user again", () -> shown(again, 0) == 2 && shown(again, 1) == 1);
    }

    /** Rows in a tab of the space, or -1 while the tab has no view. */
    private static int shown(UserSpaceActivity space, int page) {
        Fragment f = space.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        // Returning -1 instead of failing lets waitFor keep polling while the fragment or its view
        // is still being made.
        return f == null || f.getView() == null ? -1 : rows(list(f.getView())).getCount();
    }

    @Test
    public void anExpiredLoginOnASpace_opensSignInAndTheTabsSayWhy() {
        signedInUser("过期空间");
        StandInServer.shared().expireSessions();
        openSpace(null);
        TestSupport.awaitStarted(SigninActivity.class);
        // The test waits until three toasts have been shown in all, then checks that the last one
        // is the expired-login message.
        waitFor("the answers of both tabs", () -> ShadowToast.shownToastCount() == 3);
        assertEquals("登录已失效，请重新登录", lastToast());
    }
}
