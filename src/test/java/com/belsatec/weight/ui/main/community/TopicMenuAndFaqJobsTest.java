/*
 * Drives the community tab's topic menu and the FAQ screens against the server. The menu test
 * seeds AppConfig's cached topics and checks that the menu draws them before any reply arrives. It
 * then waits for the server's groups to replace them and be cached, and opens one topic's feed. A
 * second test destroys the home screen before the reply and still expects the cache to fill. The
 * FAQ test walks from categories to questions to one answer through three activities, each built
 * on a pull-to-refresh list.
 */
package com.belsatec.weight.ui.main.community;

import static com.belsatec.weight.TestSupport.signedInUser;
import static com.belsatec.weight.TestSupport.start;
import static com.belsatec.weight.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.result.GroupTopic;
import com.belsatec.weight.ui.main.MainActivity;
import com.belsatec.weight.ui.main.dynamic.CommunityDynamicActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs E1 (the community topic menu) and E11 (FAQ: categories, questions, answer). */
@RunWith(AppTestRunner.class)
public class TopicMenuAndFaqJobsTest {

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }

    @Test
    public void topicMenuIsDrawnFromTheCacheThenFromTheServerAndATopicOpensItsFeed() {
        signedInUser("社区");
        GroupTopic old = new GroupTopic();
        old.setTypeName("旧分组");
        // A single cached group lets the first drawing be told apart from the server's three
        // groups.
        AppConfig.setTopics(Collections.singletonList(old));
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.tab_community).performClick();
        main.getSupportFragmentManager().executePendingTransactions();        // the tab, before any reply is run
        // The Community fragment's ll_menu holds group titles and topic rows as one flat list of
        // children.
        LinearLayout menu = main.getSupportFragmentManager().findFragmentByTag("Community").getView().findViewById(R.id.ll_menu);
        assertEquals(1, menu.getChildCount());                                 // drawn from the cache first
        assertEquals("旧分组", title(menu.getChildAt(0)));
        waitFor("server topics", () -> menu.getChildCount() == 9);             // 3 groups with 2 topics each
        // Each group adds three children (its title, then two topics), so child 0 is the first
        // group's title and child 2 is that group's second topic.
        assertEquals("运动", title(menu.getChildAt(0)));
        assertEquals("瑜伽", title(menu.getChildAt(2)));
        assertEquals(3, AppConfig.getTopics().size());                         // cached for next time

        menu.getChildAt(2).performClick();
        // The click only asks for the feed; awaitStarted returns that intent, and the activity is
        // started from it here.
        Intent feed = TestSupport.awaitStarted(CommunityDynamicActivity.class);
        CommunityDynamicActivity yoga = start(CommunityDynamicActivity.class, feed);
        assertEquals("瑜伽", ((TextView) yoga.findViewById(R.id.title)).getText().toString());
        // Neither screen is destroyed, so both are taken off the shared EventBus to keep later
        // tests' events from reaching them.
        EventBus.getDefault().unregister(main);
        EventBus.getDefault().unregister(yoga);
    }

    @Test
    public void topicsArrivingAfterHomeIsClosedAreStillCached() {
        signedInUser("社区关闭");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.tab_community).performClick();
        home.get().getSupportFragmentManager().executePendingTransactions();  // the topics asked for
        // The activity is gone before the topics arrive, so caching must not depend on the
        // fragment staying alive.
        home.pause().stop().destroy();
        waitFor("server topics", () -> AppConfig.getTopics() != null && AppConfig.getTopics().size() == 3);
    }

    @Test
    public void faqCategoriesQuestionsAndAnswer() {
        signedInUser("问答");
        QuestionActivity categories = start(QuestionActivity.class, new Intent());
        ListView list = list(categories);
        // Three categories plus the pull-to-refresh header that the ListView's adapter also
        // counts.
        waitFor("categories", () -> list.getAdapter().getCount() >= 3 + 1);
        list.performItemClick(null, 1, 0);                                     // 减重常识
        QuestionListActivity questions = (QuestionListActivity) TestSupport.startNext();
        assertEquals("减重常识", ((TextView) questions.findViewById(R.id.title)).getText().toString());
        ListView qs = list(questions);
        waitFor("questions", () -> qs.getAdapter().getCount() >= 3 + 1);
        // Position 0 is the header, so position 2 is the second question.
        qs.performItemClick(null, 2, 0);
        QuestionDetailActivity answer = (QuestionDetailActivity) TestSupport.startNext();
        TextView text = answer.findViewById(R.id.item_content);
        // The answer text arrives after the screen opens, so it is waited for before the title is
        // checked.
        waitFor("answer", () -> text.getText().toString().contains("起床"));
        assertEquals("什么时候称体重最准确？", ((TextView) answer.findViewById(R.id.item_title)).getText().toString());
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
    }
}
