/*
 * Shows a list of topics fetched from the server, lets the user pull down to reload it, and
 * returns the tapped topic to the caller. The first load starts itself shortly after creation by
 * showing the refresh header and calling the same handler a manual pull would. A successful fetch
 * replaces the backing list and hands it to the adapter. A tap sets the chosen Topic as the "data"
 * extra with RESULT_OK and closes the screen.
 */
package com.belsatec.weight.ui.main.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.TopicAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Topic;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TopicSelectActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {

    private ImageView iv_back;
    private TextView title;
    private PullToRefreshListView listView;
    private TopicAdapter adapter;
    /**
     * Starts empty, so the first initData call always schedules a load. Each successful fetch
     * replaces it outright, and onItemClick indexes into it, so it must stay the same list the
     * adapter shows.
     */
    private List<Topic> items = new ArrayList<Topic>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_listview);
        initView();
        initData();
    }


    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                finish();
            }
        });
        title = (TextView) findViewById(R.id.title);
        title.setText("选择话题");

        listView = (PullToRefreshListView) findViewById(R.id.listview);
        adapter = new TopicAdapter(TopicSelectActivity.this, items);
        // Only pull-down is enabled, so onPullUpToRefresh is never triggered and is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(TopicSelectActivity.this);
        listView.setOnRefreshListener(TopicSelectActivity.this);
    }

    private void initData() {
        if (items.isEmpty()) {
            // Waits 500 ms, then calls setRefreshing to show the loading header and calls
            // onPullDownToRefresh directly, because setting the refreshing state alone does not
            // fetch anything.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    listView.setRefreshing();
                    onPullDownToRefresh(listView);
                }
            }, 500);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    /// 下拉刷新 ///

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        AppData.get_topics(new Callback<Result<List<Topic>>>() {
            @Override
            public void success(Result<List<Topic>> result, Response response) {
                // The field is reassigned rather than filled in place, so the adapter gets the new
                // list through setList; onItemClick then reads the same list the rows came from.
                items = result.getBody();
                // The refresh header is closed on both success and failure so it never stays stuck
                // spinning.
                listView.onRefreshComplete();
                adapter.setList(items);
            }

            @Override
            public void failure(RetrofitError error) {
                listView.onRefreshComplete();
                UI.error(TopicSelectActivity.this, error);
            }
        });
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The pull-to-refresh list puts its header at position 0, so tapped position 1 maps to
        // items index 0.
        if (items.get(position - 1) != null) {
            final Topic topic = items.get(position - 1);
            final Intent intent = new Intent();
            intent.putExtra("data", topic);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
