/*
 * Exercises the community feed screens end to end against the server. It covers writing a post
 * with a topic, emoji and photos; replacing a topic tag; the eight-photo limit; tag and photo
 * links; paging and caching of the friends' feed; deleting; likes; comments with replies; and an
 * expired login. Tests drive real activities through Robolectric, hand results of started
 * activities back with receiveResult, and prepare data with AppData calls wrapped by
 * TestSupport.call. Every screen opened through open() or next() is recorded in opened, and the
 * @After method takes them off the shared EventBus. Helpers read items from the wrapped adapter,
 * whose positions exclude the pull-to-refresh header, while performItemClick on the ListView still
 * counts that header.
 */
package com.belsatec.weight.ui.main.dynamic;

import static com.belsatec.weight.TestSupport.lastToast;
import static com.belsatec.weight.TestSupport.signedInUser;
import static com.belsatec.weight.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.GroupTopic;
import com.belsatec.weight.ui.common.GalleryActivity;
import com.belsatec.weight.ui.login.SigninActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

import uk.co.senab.photoview.PhotoView;

/** Jobs E2-E10: feeds, posting, topics, a post with its comments, likes, deleting, photos, #topic# tags. */
@RunWith(AppTestRunner.class)
public class DynamicJobsTest {

    private final List<Activity> opened = new ArrayList<>();

    /** Screens are never destroyed here: take them off the (static) bus so later tests' events miss them. */
    @After
    public void unregister() {
        for (Activity a : opened) if (EventBus.getDefault().isRegistered(a)) EventBus.getDefault().unregister(a);
    }

    @Test
    public void postWithTopicEmojiAndPhotosAppearsInTheTopicFeed() throws Exception {
        signedInUser("跑者");
        // A null extra gives a plain intent, which is the friends' feed with no topic.
        CommunityDynamicActivity feed = open(CommunityDynamicActivity.class, null);
        feed.findViewById(R.id.iv_edit).performClick();
        AddDynamicActivity add = next();
        EditText content = add.findViewById(R.id.content);

        add.findViewById(R.id.btn_topic).performClick();                        // E4: choose a topic
        // The topic picker is started for a result; its intent is used both to start
        // TopicSelectActivity and to match the result below.
        Intent choose = shadowOf(add).getNextStartedActivityForResult().intent;
        TopicSelectActivity topics = open(TopicSelectActivity.class, choose);
        // Six topic rows in the wrapped adapter; position 1 on the ListView is the first of them,
        // just past the header.
        waitFor("topics", () -> listAdapter(topics).getCount() == 6);
        list(topics).performItemClick(null, 1, 0);                             // 跑步
        assertTrue(topics.isFinishing());
        // The result intent that TopicSelectActivity set before finishing goes back to the post
        // screen, which writes the tag at the start of the text.
        shadowOf(add).receiveResult(choose, Activity.RESULT_OK, shadowOf(topics).getResultIntent());
        assertEquals("#跑步#", content.getText().toString());

        add.findViewById(R.id.title_btn_right).performClick();                  // only the tag: refused
        // The refusal appears in an alert dialog, read through latestMessage().
        assertEquals(add.getString(R.string.msg_write_content_empty), latestMessage());
        content.append("五公里");
        add.findViewById(R.id.btn_face).performClick();                         // an emoji from the panel
        // findGrid only returns a grid that has items, so the wait also covers the emoji page
        // being filled.
        waitFor("emoji panel", () -> findGrid(add.findViewById(R.id.layout_face)) != null);
        GridView grid = findGrid(add.findViewById(R.id.layout_face));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(content.getText().length() > "#跑步#五公里".length());
        // The tag is expected to stay out of the stored text; the topic travels as the post type
        // instead, checked below as 11.
        String sent = content.getText().toString().replace("#跑步#", "");

        Robolectric.buildContentProvider(MediaScan.class).create("media");     // the camera file's scan (targetSdk 22)
        pick(add, 0, null);                                                     // camera shot
        pick(add, 1, Uri.fromFile(picture(add, "album.png")));                  // album image
        pick(add, 1, Uri.parse("content://media/none"));                         // unreadable: not added
        // Only the camera shot and the album image count, which gives the two attachments checked
        // below.
        assertEquals("没有选择图片", lastToast());
        add.findViewById(R.id.title_btn_right).performClick();
        assertTrue(add.isFinishing());
        // Publishing finishes the screen at once; the success toast marks the end of the upload.
        waitFor("published", () -> add.getString(R.string.msg_write_content_success).equals(lastToast()));

        // Id 11 is the type that choosing 跑步 stored, as the assertion on getPostTypeId below
        // requires.
        GroupTopic run = topic(11, "跑步");
        CommunityDynamicActivity runFeed = open(CommunityDynamicActivity.class, run);
        assertEquals("跑步", ((TextView) runFeed.findViewById(R.id.title)).getText().toString());
        waitFor("topic feed", () -> feedCount(runFeed) > 0);
        Dynamic d = feedItem(runFeed, 0);
        assertEquals(sent, d.getContentText());
        assertEquals(11, d.getPostTypeId());
        assertEquals(2, d.getAttachment().size());
        // The attachment's path is relative to URL_API; reading one byte shows that the server
        // stored the upload.
        try (InputStream in = new URL(AppData.URLs.URL_API + d.getAttachment().get(0).getFilePath()).openStream()) {
            assertTrue(in.read() >= 0);                                         // the photo is served back
        }
    }

    @Test
    public void anotherTopicReplacesOnlyItsTagAndACameraPhotoOutlivesTheScreenMadeAgain() {
        signedInUser("改话题");
        ActivityController<AddDynamicActivity> screen = Robolectric.buildActivity(AddDynamicActivity.class, new Intent()).setup();
        AddDynamicActivity add = screen.get();
        EditText content = add.findViewById(R.id.content);
        chooseTopic(add, 1);                                                    // 跑步
        // Text with # signs of its own, to check that choosing a topic again replaces only the
        // leading tag.
        content.append(" 第#1天和第#2天");
        chooseTopic(add, 2);                                                    // 瑜伽 instead
        assertEquals("#瑜伽# 第#1天和第#2天", content.getText().toString());

        Robolectric.buildContentProvider(MediaScan.class).create("media");
        add.findViewById(R.id.add_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);     // the camera
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        // The camera result carries no data, so the screen must find the photo at the EXTRA_OUTPUT
        // file it chose; the file is written here before the result arrives.
        picture(add, new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        AddDynamicActivity again = screen.recreate().get();                     // e.g. turned while the camera was open
        // The result reaches the rebuilt screen, so the output path must survive recreation for
        // the photo to be added.
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("the photo beside add_image", 2, ((ViewGroup) again.findViewById(R.id.images)).getChildCount());
    }

    @Test
    public void aPostFromATopicFeedKeepsItsTopicAndTakesAtMostEightPhotos() {
        signedInUser("八图");
        CommunityDynamicActivity diet = open(CommunityDynamicActivity.class, topic(21, "日常饮食"));
        diet.findViewById(R.id.iv_edit).performClick();
        AddDynamicActivity add = next();
        // Opened from a topic feed, the post takes that feed's topic, so the topic button is
        // hidden.
        assertEquals(View.GONE, add.findViewById(R.id.btn_topic).getVisibility());
        Uri photo = Uri.fromFile(picture(add, "meal.png"));
        // The same file is picked eight times; once eight photos are in, the button for adding
        // more is hidden.
        for (int i = 0; i < 8; i++) pick(add, 1, photo);
        View addImage = add.findViewById(R.id.add_image);
        assertEquals(View.GONE, addImage.getVisibility());
        ((ViewGroup) add.findViewById(R.id.images)).getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);     // remove_image
        // Removing one photo brings the count to seven and the add button back.
        assertEquals(View.VISIBLE, addImage.getVisibility());
        ((EditText) add.findViewById(R.id.content)).setText("午餐");
        add.findViewById(R.id.title_btn_right).performClick();
        // Publishing refreshes the topic feed that opened the screen, and the new post heads it.
        waitFor("the feed refreshed", () -> feedCount(diet) > 0 && "午餐".equals(feedItem(diet, 0).getContentText()));
        assertEquals(21, feedItem(diet, 0).getPostTypeId());
        // One of the eight photos was removed, so seven are uploaded.
        assertEquals(7, feedItem(diet, 0).getAttachment().size());
    }

    @Test
    public void tagOpensItsTopicFeedAndAPhotoTheGallery() {
        signedInUser("瑜伽迷");
        File a = picture(RuntimeEnvironment.getApplication(), "a.png"), b = picture(RuntimeEnvironment.getApplication(), "b.png");
        // Posts directly with type 12 and two photos, without going through the post screen.
        TestSupport.call(c -> AppData.put_dynamic("拉伸", Arrays.asList(a, b), 12, c));
        CommunityDynamicActivity feed = open(CommunityDynamicActivity.class, null);
        waitFor("friends' feed", () -> feedCount(feed) == 1);
        View row = feedRow(feed, 0);
        TextView text = row.findViewById(R.id.content);
        // The row shows the topic as a #瑜伽# tag ahead of the text, although the stored text was
        // only 拉伸.
        assertEquals("#瑜伽# 拉伸", text.getText().toString());
        ((Spanned) text.getText()).getSpans(0, 4, ClickableSpan.class)[0].onClick(text);   // E10
        // The clickable span over the first four characters, the tag, opens that topic's feed.
        CommunityDynamicActivity yoga = next();
        assertEquals("瑜伽", ((TextView) yoga.findViewById(R.id.title)).getText().toString());

        ((ViewGroup) row.findViewById(R.id.images)).getChildAt(1).findViewById(R.id.image).performClick();  // E9
        // The photo click only starts GalleryActivity; its intent is taken and the activity is
        // built by hand, so that it can be recreated later.
        ActivityController<GalleryActivity> shown = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ViewPager pager = shown.get().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        PhotoView photo = shown.get().findViewById(R.id.photo_view);
        // The photo loads after the page is shown, so the test waits for its drawable.
        waitFor("the photo", () -> photo.getDrawable() != null);
        // turned: the page the system rebuilds shows the photo again
        PhotoView turned = shown.recreate().get().findViewById(R.id.photo_view);
        // recreate() rebuilds the page as a rotation would, and the new view must load the photo
        // again.
        waitFor("the photo after turning", () -> turned.getDrawable() != null);
    }

    @Test
    public void friendsFeedPagesAndIsCachedAndAnOwnPostIsDeleted() {
        signedInUser("小页");
        CommunityDynamicActivity empty = open(CommunityDynamicActivity.class, null);
        // An empty feed still holds one item, a null that is drawn as the no_data row.
        waitFor("empty feed", () -> feedCount(empty) == 1 && feedItem(empty, 0) == null);
        assertNull(feedRow(empty, 0).findViewById(R.id.nickname));            // the no_data row
        for (int i = 1; i <= 11; i++) {
            // Posts 第1条 to 第11条 with type 0.
            post("第" + i + "条", 0);
            if (i == 1) comment(myFirstPost(), "沙发");                          // topic and post ids now differ
        }

        CommunityDynamicActivity feed = open(CommunityDynamicActivity.class, null);
        // Ten posts per page, newest first.
        waitFor("page 1", () -> feedCount(feed) == 10);
        assertEquals("第11条", feedItem(feed, 0).getContentText());
        feed.onPullUpToRefresh(null);
        waitFor("page 2", () -> feedCount(feed) == 11);
        feed.onPullUpToRefresh(null);                                           // page 3 is empty
        // An empty page changes nothing the test could wait for, so it just lets 1.5 s pass.
        long until = System.currentTimeMillis() + 1500;
        waitFor("page 3", () -> System.currentTimeMillis() > until);
        assertEquals(11, feedCount(feed));
        assertEquals(2, ((View) feed.findViewById(R.id.listview)).getTag());   // the same page is asked again
        // All 11 posts loaded so far must end up in the Dynamic table.
        waitFor("cache", () -> new Select().from(Dynamic.class).count() == 11);

        CommunityDynamicActivity cached = open(CommunityDynamicActivity.class, null);
        assertEquals(11, feedCount(cached));                                    // drawn before the network
        assertEquals("第1条", feedItem(cached, 10).getContentText());
        // The network's page 1 replaces both the list and the cached rows, which leaves 10.
        waitFor("refreshed", () -> feedCount(cached) == 10 && new Select().from(Dynamic.class).count() == 10);

        Dynamic first = feedItem(cached, 0);
        // Differing ids show that deleting is keyed by topic id, which the cache query below also
        // uses.
        assertTrue(first.getPostId() != first.getTopicId());
        feedRow(cached, 0).findViewById(R.id.btn_delete).performClick();       // E8
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否删除此条？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row leaves the list and its cached row goes by topicId, leaving 9 of each.
        waitFor("deleted", () -> feedCount(cached) == 9);
        assertEquals("第10条", feedItem(cached, 0).getContentText());
        assertEquals(0, new Select().from(Dynamic.class).where("topicId=?", first.getTopicId()).count());
        assertEquals(9, new Select().from(Dynamic.class).count());
    }

    @Test
    public void likesInTheFeedAndTheDetail() {
        signedInUser("被赞者");
        int authorId = AppConfig.getCurrentUser().getUserId();
        post("求赞", 0);
        signedInUser("点赞者");
        // Following the author puts the author's post into this user's friends' feed.
        TestSupport.call(c -> AppData.follow(authorId, c));
        post("自己的", 0);

        CommunityDynamicActivity feed = open(CommunityDynamicActivity.class, null);
        waitFor("feed", () -> feedCount(feed) == 2);
        // Row 1 is the author's older post; row 0 is this user's own newer one.
        Dynamic theirs = feedItem(feed, 1);
        // Fetched before the like, so this object keeps the state from before it.
        Dynamic stale = friendsFeedFromServer().get(1);
        feedRow(feed, 1).findViewById(R.id.cb_blog_listitem_liked).performClick();
        // The adapter's own Dynamic is updated in place, so the reference taken before the click
        // shows the like.
        waitFor("liked", () -> theirs.getIsLiked() == 1);
        assertEquals(feed.getString(R.string.msg_blog_like_plus), lastToast());
        // A fresh row from the adapter shows the checked box and the count 1.
        CheckBox box = feedRow(feed, 1).findViewById(R.id.cb_blog_listitem_liked);
        assertTrue(box.isChecked());
        assertEquals("1", box.getText().toString());
        // already liked, and the own post: the same message, no request
        feedRow(feed, 0).findViewById(R.id.cb_blog_listitem_liked).performClick();
        assertEquals(feed.getString(R.string.msg_blog_like_plus), lastToast());
        assertEquals(0, feedItem(feed, 0).getLikeCount());

        DynamicDetailActivity own = open(DynamicDetailActivity.class, feedItem(feed, 0));
        own.findViewById(R.id.btn_like).performClick();
        // In the detail screen, liking your own post gives its own message.
        assertEquals(own.getString(R.string.msg_blog_like_plus_myself), lastToast());
        DynamicDetailActivity old = open(DynamicDetailActivity.class, stale);   // a copy from before the like
        old.findViewById(R.id.btn_like).performClick();
        // The old copy lets the request go out; the server refuses a second like, and the failure
        // toast follows.
        waitFor("refused", () -> old.getString(R.string.msg_blog_like_fail).equals(lastToast()));
    }

    @Test
    public void commentsAndRepliesUnderAPostWithPagedComments() {
        // signedInUser returns the user's phone, used below to sign the author back in.
        String authorPhone = signedInUser("楼主");
        post("来评论", 0);
        Dynamic d = myFirstPost();
        signedInUser("访客");
        // Ten comments, exactly one page of comments.
        for (int i = 1; i <= 10; i++) comment(d, "顶" + i);
        signIn(authorPhone);
        DynamicDetailActivity detail = open(DynamicDetailActivity.class, d);
        // The post's header row plus the ten comments.
        waitFor("comments", () -> listAdapter(detail).getCount() == 11);
        View firstComment = listAdapter(detail).getView(1, null, null);
        assertEquals("1楼", ((TextView) firstComment.findViewById(R.id.floor)).getText().toString());
        firstComment.findViewById(R.id.comment).performClick();                 // reply to 访客
        AddCommentDynamicActivity reply = next();
        // Replying to a comment puts its writer's name in the hint.
        assertEquals("@访客", ((EditText) reply.findViewById(R.id.content)).getHint().toString());
        reply.findViewById(R.id.title_btn_right).performClick();               // empty: refused
        assertEquals(reply.getString(R.string.msg_write_content_empty), latestMessage());
        ((EditText) reply.findViewById(R.id.content)).setText("谢谢");
        reply.findViewById(R.id.title_btn_right).performClick();
        assertTrue(reply.isFinishing());
        waitFor("reply sent", () -> "发表成功".equals(lastToast()));
        waitFor("refreshed", () -> "11".equals(headerCount(detail)));        // UpdateUiEvent reloads page 1
        detail.onPullUpToRefresh(null);                                         // the reply is on page 2
        // Header plus eleven comments, the reply being the eleventh.
        waitFor("page 2", () -> listAdapter(detail).getCount() == 12);
        View mine = listAdapter(detail).getView(11, null, null);
        assertEquals("@访客 谢谢", ((TextView) mine.findViewById(R.id.content)).getText().toString());
        // The author's own reply shows no reply button.
        assertEquals(View.GONE, mine.findViewById(R.id.comment).getVisibility());

        detail.findViewById(R.id.btn_comment).performClick();                  // a plain comment
        AddCommentDynamicActivity plain = next();
        ((EditText) plain.findViewById(R.id.content)).setText("补充");
        plain.findViewById(R.id.title_btn_right).performClick();
        // The header's count rises to 12 after the plain comment.
        waitFor("sent and reloaded", () -> "12".equals(headerCount(detail)));
    }

    @Test
    public void anExpiredLoginOnTheFriendsFeedOpensSignIn() {
        signedInUser("过期");
        // Ends every session on the server, so the feed's request meets an expired login.
        StandInServer.shared().expireSessions();
        open(CommunityDynamicActivity.class, null);
        Intent signin = TestSupport.awaitStarted(SigninActivity.class);
        // The sign-in screen receives TRUE as extra_obj1.
        assertEquals(Boolean.TRUE, signin.getSerializableExtra("extra_obj1"));
    }

    // ------------------------------------------------------------------ helpers

    private <A extends Activity> A open(Class<A> cls, Object extra) {
        // An Intent extra is used as it is. Any other non-null extra must be Serializable; it is
        // put under extra_obj1 of a new intent, and otherwise the cast fails.
        Intent intent = extra instanceof Intent ? (Intent) extra : new Intent(RuntimeEnvironment.getApplication(), cls);
        if (extra != null && !(extra instanceof Intent)) intent.putExtra("extra_obj1", (Serializable) extra);
        A a = TestSupport.start(cls, intent);
        opened.add(a);
        return a;
    }

    @SuppressWarnings("unchecked")
    private <A extends Activity> A next() {
        // The cast is unchecked; a wrong type fails with ClassCastException where the caller
        // assigns the result.
        A a = (A) TestSupport.startNext();
        opened.add(a);
        return a;
    }

    /** btn_topic, then the topic of this row of TopicSelectActivity; the answer goes back. */
    private void chooseTopic(AddDynamicActivity add, int row) {
        add.findViewById(R.id.btn_topic).performClick();
        Intent choose = shadowOf(add).getNextStartedActivityForResult().intent;
        TopicSelectActivity topics = open(TopicSelectActivity.class, choose);
        waitFor("topics", () -> listAdapter(topics).getCount() == 6);
        list(topics).performItemClick(null, row, 0);
        // Unlike the first test, this does not check that the picker finished.
        shadowOf(add).receiveResult(choose, Activity.RESULT_OK, shadowOf(topics).getResultIntent());
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
    }

    private static ListAdapter listAdapter(Activity a) {
        ListAdapter ad = list(a).getAdapter();
        // Unwraps HeaderViewListAdapter so that counts and positions exclude the pull-to-refresh
        // header and footer.
        return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
    }

    private static int feedCount(CommunityDynamicActivity a) {
        return listAdapter(a).getCount();
    }

    private static Dynamic feedItem(CommunityDynamicActivity a, int i) {
        return (Dynamic) listAdapter(a).getItem(i);
    }

    private static View feedRow(CommunityDynamicActivity a, int i) {
        // Builds a new row view on every call, so a row changed by a click must be fetched again
        // to show its new state.
        return listAdapter(a).getView(i, null, list(a));
    }

    private static String headerCount(DynamicDetailActivity a) {
        // Position 0 of the detail list is the post itself; the text of its comment button is the
        // comment count.
        return ((TextView) listAdapter(a).getView(0, null, null).findViewById(R.id.comment)).getText().toString();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static GridView findGrid(View v) {
        // Searches depth-first and skips a grid with no items, so the search fails until a page of
        // emoji has been filled.
        if (v instanceof GridView && ((GridView) v).getCount() > 0) return (GridView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        return null;
    }

    /** add_image, then the camera (0) or the album (1) in UI.pickPhoto's dialog; the answer goes back. */
    private static void pick(AddDynamicActivity add, int which, Uri album) {
        add.findViewById(R.id.add_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        Intent asked = shadowOf(add).getNextStartedActivityForResult().intent;
        if (which == 0) {
            // The screen hands the camera an output URI; the file is written there before the
            // result, which carries no data.
            Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            picture(add, new File(out.getPath()));
            shadowOf(add).receiveResult(asked, Activity.RESULT_OK, null);
        } else {
            // The album's answer is the image URI set as the intent's data.
            shadowOf(add).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(album));
        }
    }

    private static File picture(android.content.Context c, String name) {
        // Pictures go into the app's external files directory.
        return picture(c, new File(c.getExternalFilesDir(null), name));
    }

    private static File picture(android.content.Context c, File f) {
        // A 40x30 PNG; the parent directory is created first, and a failed write fails the test.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return f;
    }

    /** Android's media store answer for a file handed to the camera: the same file. */
    public static class MediaScan extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            // Answers a call with the path it was given, as a file URI under EXTRA_STREAM, so the
            // camera file's scan resolves back to the same file.
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }
        /**
         * The remaining operations are not exercised and return nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static GroupTopic topic(int id, String name) {
        // Only the id and name are set; open() passes the topic as the feed's extra.
        GroupTopic t = new GroupTopic();
        t.setTypeId(id);
        t.setTypeName(name);
        return t;
    }

    private static void post(String text, int typeId) {
        // An empty file list posts text only, and the request must succeed.
        Result<?> r = TestSupport.call(c -> AppData.put_dynamic(text, new ArrayList<File>(), typeId, c));
        assertTrue(r.isSuccess());
    }

    private static List<Dynamic> friendsFeedFromServer() {
        // Taken straight from the server, so these items are not the objects an adapter holds and
        // keep the state of this moment.
        Result<BasePageModel<Dynamic>> r = TestSupport.call(c -> AppData.get_dynamics(1, 0, c));
        return r.getBody().getItems();
    }

    private static Dynamic myFirstPost() {
        Result<BasePageModel<Dynamic>> r = TestSupport.call(c -> AppData.get_user_dynamics(1, AppConfig.getCurrentUser().getUserId(), c));
        // Item 0 of the signed-in user's own posts; the tests call this while that user has only
        // one post.
        return r.getBody().getItems().get(0);
    }

    private static void comment(Dynamic d, String text) {
        // Comments are addressed by the post's topic id, not by its post id.
        Result<?> r = TestSupport.call(c -> AppData.put_comment(d.getTopicId(), text, 0, 0, c));
        assertTrue(r.isSuccess());
    }

    private static void signIn(String phone) {
        // Switches the session back to that phone's user; the result is not checked.
        TestSupport.call(c -> AppData.signin(phone, "123456", c));
    }
}
