/*
 * Shows a server-paged list of system notices, with pull-down to reload and pull-up to append. The
 * ListView tag holds the number of the last page loaded. onPullDownToRefresh sets it back to 1
 * after replacing the items. onPullUpToRefresh asks for tag + 1 and moves the tag on only when
 * that page returned items. On creation the first load starts after a short delay, the system push
 * counter is cleared and a JPushEvent is posted. Tapping a notice opens a web view for its lwId.
 */
package com.belsatec.weight.ui.message;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.SystemMessageAdapter;
import com.belsatec.weight.bus.JPushEvent;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.User;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.SystemMessage;
import com.belsatec.weight.notification.JPushReceiver;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SystemMsgActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {
    private final String TAG = this.getClass().getSimpleName();
    private ImageView iv_back;
    private TextView title;
    private PullToRefreshListView listView;
    /**
     * Shared with the adapter: both refresh callbacks change this list in place and then notify
     * the adapter.
     */
    private List<SystemMessage> items = new ArrayList<>();
    private SystemMessageAdapter adapter;
    private User user;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_listview);

        initView();
        initData();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView = (PullToRefreshListView) findViewById(R.id.listview);
        title = (TextView) findViewById(R.id.title);
        title.setText("十二篮公告");

        adapter = new SystemMessageAdapter(this, items);
        // The tag starts at 1, so a pull-up before any load asks for page 2.
        listView.setTag(1);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        // Any touch on the list ends a running refresh indicator. Returning false passes the touch
        // on to the list, so scrolling and pulling still work.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listView.onRefreshComplete();
                return false;
            }
        });
    }

    private void initData() {
        user = getExtraObj1(User.class);
        if (items.isEmpty()) {
            // For an empty list, setRefreshing() runs after 500 ms and shows the indicator; the
            // pull-down refresh then loads page 1.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setRefreshing();
                    onPullDownToRefresh(listView);
                }
            }, 500);
        }
        // Runs on every creation, whether or not the first page loads.
        AppData.Db.resetPushMsgCount(JPushReceiver.NType.SYSTEM);
        EventBus.getDefault().post(new JPushEvent(null));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position includes the list's header row, hence index position - 1.
        if (items.get(position - 1) != null) {
            SystemMessage message = items.get(position - 1);
            // lwId is put in with %d, so it must be an integral value.
            UI.startCommonWebview(this, String.format(AppData.URLs.URL_API + "/app/myMessagesDetailed.imybest?lwId=%d", message.getLwId()));
        }
    }

    @Override
    public void onPullDownToRefresh(final PullToRefreshBase refreshView) {
        // 下拉刷新
        AppData.get_system_msg(1, new Callback<Result<BasePageModel<SystemMessage>>>() {
            @Override
            public void success(Result<BasePageModel<SystemMessage>> messageBasePageModelResult, Response response) {
                listView.onRefreshComplete();
                // On a failed result the error text is toasted only when UI.isCheckLoginInvalid
                // returns false; the items and tag stay as they were.
                if (!messageBasePageModelResult.isSuccess()) {
                    if (!UI.isCheckLoginInvalid(SystemMsgActivity.this, messageBasePageModelResult))
                        UI.makeToast(SystemMsgActivity.this, messageBasePageModelResult.getErrorMsg());
                    return;
                }
                // Page 1 replaces every item, so the page counter goes back to 1 to match.
                listView.setTag(1);
                items.clear();
                items.addAll(messageBasePageModelResult.getBody().getItems());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                listView.onRefreshComplete();
                UI.error(SystemMsgActivity.this, error);
            }
        });
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // The page is captured before the request so the success callback can compare it with the
        // tag at that time.
        final int page = (int) listView.getTag();
        // 上拉加载
        AppData.get_system_msg(page + 1, new Callback<Result<BasePageModel<SystemMessage>>>() {
            @Override
            public void success(Result<BasePageModel<SystemMessage>> messageBasePageModelResult, Response response) {
                listView.onRefreshComplete();
                if (!messageBasePageModelResult.isSuccess()) {
                    if (!UI.isCheckLoginInvalid(SystemMsgActivity.this, messageBasePageModelResult))
                        UI.makeToast(SystemMsgActivity.this, messageBasePageModelResult.getErrorMsg());
                    return;
                }
                // Any touch ends the refresh, so the same page may be asked for twice; a page that
                // an earlier pull-up already added (the tag moved on) is dropped.
                if ((int) listView.getTag() != page) {
                    return;
                }
                items.addAll(messageBasePageModelResult.getBody().getItems());
                // An empty page leaves the tag unchanged. With tag 2 a pull-up asks for page 3:
                // ten items move the tag to 3, while zero items keep it at 2, so the next pull-up
                // asks for page 3 again.
                if (messageBasePageModelResult.getBody().getItems().size() > 0) {
                    listView.setTag(page + 1);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request keeps the current items and tag.
                listView.onRefreshComplete();
                UI.error(SystemMsgActivity.this, error);
            }
        });
    }
}
