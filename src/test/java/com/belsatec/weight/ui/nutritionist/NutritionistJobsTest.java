/*
 * Tests the nutritionist screens: a two-tab list (all, and the user's own) fed from the server and
 * from a local ActiveAndroid cache, the profile opened from it, following and unfollowing, and
 * dialling. The helpers find a tab's list inside its ViewPager fragment, unwrap the adapter from
 * its header wrapper and render every row as "header|name;", so a whole list is compared as one
 * string. named and detail look a nutritionist up through AppData and open the profile directly.
 * chatWhenLoaded waits until the profile holds the user fetched from the server, and later tests
 * call it before tapping follow so the screen is fully loaded.
 */
package com.belsatec.weight.ui.nutritionist;

import static com.belsatec.weight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belsatec.easymob.activity.ChatActivity;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.NutriOnlineAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Nutritionist;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.utils.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** H1-H4: the nutritionist list (all / mine), a profile, follow and unfollow, the call. */
@RunWith(AppTestRunner.class)
public class NutritionistJobsTest {

    /** The list of one tab (0 all, 1 mine) of the nutritionist screen. */
    static ListView list(NutritionistActivity activity, int tab) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so a tab's
        // fragment is found by that tag. Its view is null until the page has been created.
        View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
        // The pull-to-refresh wrapper holds the real ListView, which getRefreshableView returns.
        return ((PullToRefreshListView) page.findViewById(R.id.listview)).getRefreshableView();
    }

    static NutriOnlineAdapter adapter(ListView list) {
        // The list has header views, so ListView wraps the NutriOnlineAdapter in a
        // HeaderViewListAdapter, and that wrapper must be unwrapped to reach the items.
        return (NutriOnlineAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Row texts "header|name" (header "" when hidden) of the all tab. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        NutriOnlineAdapter adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated fresh (convertView is null), independent of what is on screen,
            // so rows outside the visible area are read as well.
            View row = adapter.getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.header);
            // A group header is visible only on the first row of its group, so a group of three
            // reads, for example, "title|A;|B;|C;".
            out.append(header.getVisibility() == View.VISIBLE ? header.getText() : "").append('|')
                    .append(((TextView) row.findViewById(R.id.name)).getText()).append(';');
        }
        return out.toString();
    }

    public static Nutritionist named(String name) {
        // Fetches page 1 of all nutritionists only, so a name on a later page is not found and
        // fails the test with an AssertionError.
        Result<List<Nutritionist>> all = call(cb -> AppData.get_nutritionists(1, cb));
        for (Nutritionist n : all.getBody()) if (name.equals(n.getName())) return n;
        throw new AssertionError("no nutritionist " + name);
    }

    public static NutritionistDetailActivity detail(Nutritionist n) {
        return start(NutritionistDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NutritionistDetailActivity.class).putExtra("extra_obj1", n));
    }

    /** Taps the chat button until it opens the chat with a user (the server's copy has arrived, 500 ms on). */
    public static Intent chatWhenLoaded(NutritionistDetailActivity detail) {
        // A one-element array lets the lambda hand the intent out, because a lambda can capture
        // only effectively final locals.
        Intent[] chat = new Intent[1];
        waitFor("the chat user from the server", () -> {
            // Each poll taps again, because a tap made before the server reply still starts a chat
            // intent, just without the user extra the condition waits for.
            detail.findViewById(R.id.msg).performClick();
            chat[0] = shadowOf(detail).getNextStartedActivity();
            return chat[0].getSerializableExtra("extra_obj1") != null;
        });
        return chat[0];
    }

    @Test
    public void browseAllOnlineFirstMineOnTopAndMineAlsoAfterTurning() {
        String phone = signedInUser("营养师列表");
        NutritionistActivity first = start(NutritionistActivity.class, null);
        // Idling the main looper runs the start-up work, so the empty cache is observed before the
        // network list arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nothing cached yet", 0, adapter(list(first, 0)).getCount());
        waitFor("all nutritionists", () -> adapter(list(first, 0)).getCount() == 3);
        assertEquals("营养师|王静;|陈慧;|李明;", rows(list(first, 0)));

        Nutritionist li = adapter(list(first, 0)).getItem(2);
        // Following the third row on the server and chatting with the second set up what the
        // restarted screen must show: the followed one in a new top group of tab 0, and the
        // chatted one in tab 1.
        assertTrue(((Result<?>) call(cb -> AppData.follow(li.getUserId(), cb))).isSuccess());
        Nutritionist chen = adapter(list(first, 0)).getItem(1);
        chat(StringUtils.getMd5Hash(phone), StringUtils.getMd5Hash(chen.getUsername()), "你好");

        // The list is cached on a thread of its own, which reads the reply before or after the sort replaces it.
        waitFor("the list cached", () -> new Select().from(Nutritionist.class).count() == 3);
        // The controller is kept so that this same screen can later be recreated, as on rotation.
        ActivityController<NutritionistActivity> shown = Robolectric.buildActivity(NutritionistActivity.class).setup();
        NutritionistActivity again = shown.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Either order is accepted because the cached copy may be written before or after the
        // sort, as the comment above explains.
        String cached = rows(list(again, 0));
        assertTrue("the cached list is shown before the refresh: " + cached,
                cached.equals("营养师|王静;|陈慧;|李明;") || cached.equals("营养师|王静;|李明;|陈慧;"));
        // Once the refresh replaces the cache, the followed nutritionist gets its own group on
        // top, so three nutritionists fill four rows.
        waitFor("mine on top", () -> adapter(list(again, 0)).getCount() == 4);
        assertEquals("我的营养师|李明;营养师|王静;|陈慧;|李明;", rows(list(again, 0)));
        waitFor("my nutritionists", () -> adapter(list(again, 1)).getCount() == 1);
        assertEquals("陈慧", adapter(list(again, 1)).getItem(0).getName());
        // turned: the system rebuilds both pages, each with its own tab
        NutritionistActivity turned = shown.recreate().get();
        // After recreate the system rebuilds the fragments, and both tabs must load again, each
        // with its own data.
        waitFor("both tabs after turning", () -> adapter(list(turned, 0)).getCount() == 4 && adapter(list(turned, 1)).getCount() == 1);
        assertEquals("我的营养师|李明;营养师|王静;|陈慧;|李明;", rows(list(turned, 0)));
    }

    @Test
    public void profileFromTheList() {
        signedInUser("营养师资料");
        NutritionistActivity activity = start(NutritionistActivity.class, null);
        waitFor("all nutritionists", () -> adapter(list(activity, 0)).getCount() == 3);
        ListView list = list(activity, 0);
        // Position 2 lands on the second nutritionist, because the list's header view takes a
        // position ahead of the adapter's rows.
        list.performItemClick(null, 2, 2);
        NutritionistDetailActivity detail = (NutritionistDetailActivity) startNext();
        assertEquals("陈慧", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertEquals("临床营养师", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("年龄：41", ((TextView) detail.findViewById(R.id.age)).getText().toString());
        assertEquals("三甲医院临床营养科工作15年。", ((TextView) detail.findViewById(R.id.experience)).getText().toString());
        assertEquals(5f, ((RatingBar) detail.findViewById(R.id.star)).getRating(), 0.01);
        // The chat intent carries the user fetched from the server, whose nickname and username
        // are checked below.
        Intent chat = chatWhenLoaded(detail);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        User cu = (User) chat.getSerializableExtra("extra_obj1");
        assertEquals("陈慧", cu.getNickname());
        assertEquals("13900000003", cu.getUsername());
    }

    @Test
    public void followAndUnfollow() {
        signedInUser("营养师关注");
        // A fresh user follows nobody, so getMyNutritionists counts 1 after the follow and 0 after
        // the unfollow.
        NutritionistDetailActivity detail = detail(named("王静"));
        // Waiting for the server's user first means the screen has finished loading before follow
        // is tapped.
        chatWhenLoaded(detail);
        CheckBox follow = (CheckBox) detail.findViewById(R.id.follow);
        assertEquals("＋关注", follow.getText().toString());
        follow.performClick();
        waitFor("followed", () -> "关注成功".equals(lastToast()));
        assertEquals("取消关注", follow.getText().toString());
        assertEquals(1, ((Result<List<Nutritionist>>) call(cb -> AppData.getMyNutritionists(cb))).getBody().size());
        follow.performClick();
        waitFor("unfollowed", () -> "取消关注成功".equals(lastToast()));
        assertEquals("＋关注", follow.getText().toString());
        assertEquals(0, ((Result<List<Nutritionist>>) call(cb -> AppData.getMyNutritionists(cb))).getBody().size());
    }

    @Test
    public void followRefusedByTheServerShowsItsMessageAndKeepsTheLabel() {
        signedInUser("营养师重复关注");
        Nutritionist li = named("李明");
        NutritionistDetailActivity detail = detail(li);
        chatWhenLoaded(detail);
        call(cb -> AppData.follow(li.getUserId(), cb)); // followed elsewhere after the screen loaded
        CheckBox follow = (CheckBox) detail.findViewById(R.id.follow);
        follow.performClick();
        waitFor("the refusal", () -> "您已经关注过了".equals(lastToast()));
        // The refusal leaves the follow label unchanged and shows the server's own message as a
        // toast.
        assertEquals("＋关注", follow.getText().toString());
    }

    @Test
    public void callDialsTheNutritionist() {
        signedInUser("营养师电话");
        NutritionistDetailActivity detail = detail(named("王静"));
        detail.findViewById(R.id.call).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        // ACTION_DIAL only puts the number into the dialer and places no call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13900000001"), dial.getData());
    }
}
