/*
 * Lets the user pick friends for a challenge and returns the choice to the calling screen. A date
 * string, a day count and the current selection arrive as extras. The selection is given to the
 * adapter, which then holds the selection state. Each refresh loads the candidate friends for that
 * date and day through get_challenge_friends. The right title button returns the adapter's
 * selection string under "data" with RESULT_OK, or shows a toast when nothing is selected.
 */
package com.belsatec.weight.ui.challenge;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.ChallengeFriendAdapter;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectFriendActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener {
    private final String TAG = getClass().getSimpleName();

    private PullToRefreshListView listView;
    private Button title_btn_right;
    private ImageView iv_back;
    private ChallengeFriendAdapter adapter;
    /**
     * The adapter is built around this list while it is empty, and a refresh later replaces its
     * contents through adapter.setList.
     */
    private List<User> items = new ArrayList<User>();

    private String date;
    /**
     * The day count is passed unchanged as the second argument of the friends request.
     */
    private Integer day;
    private String friends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_select_friend);

        initView();
        initData();
    }

    private void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.listview);
        adapter = new ChallengeFriendAdapter(this, items, true);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        // A touch ends any refresh indicator that is still showing, and returning false lets the
        // list keep handling scrolls and pulls.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listView.onRefreshComplete();
                return false;
            }
        });

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        title_btn_right = (Button) findViewById(R.id.title_btn_right);
        title_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection string means no friend is chosen. A "未选择" ("not selected")
                // toast shows, and the screen stays open.
                if (adapter.getSelect().equals("")) {
                    UI.makeToast(SelectFriendActivity.this, "未选择");
                } else {
                    Intent intent = new Intent();
                    // The caller reads the selection back from the "data" extra, in the same
                    // string form that the adapter's getSelect returns.
                    intent.putExtra("data", adapter.getSelect());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void initData() {
        date = getExtraObj1(String.class);
        day = getExtraObj2(Integer.class);
        friends = getExtraObj3(String.class);

        // The selection passed in is seeded before any load, so the adapter can mark friends
        // chosen earlier once the list arrives.
        adapter.setSelect(friends);

        // Starts the first load after 500 ms. setRefreshing shows the indicator, onRefresh loads.
        if (items.isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setRefreshing();
                    onRefresh(listView);
                }
            }, 500);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // The date extra is turned into a timestamp through the app's
        // Date.valueOf(...).getTimestamp(), and that timestamp is sent together with the day
        // count.
        AppData.get_challenge_friends(Date.valueOf(date).getTimestamp(), day,
                new Callback<Result<List<User>>>() {
                    @Override
                    public void success(Result<List<User>> result, Response response) {
                        // A successful body goes to the adapter; otherwise the server's message
                        // shows and the list stays as it was.
                        List<User> users = result.getBody();
                        // The indicator is stopped before the success check, so it clears on both
                        // the success branch and the error-message branch.
                        listView.onRefreshComplete();
                        if (result.isSuccess()) {
                            adapter.setList(users);
                        } else {
                            UI.makeToast(SelectFriendActivity.this, result.getErrorMsg());
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        listView.onRefreshComplete();
                        // A network or conversion failure leaves the current list in place, and
                        // UI.error reports the error.
                        UI.error(SelectFriendActivity.this, retrofitError);

                    }
                });
    }
}
