/*
 * Lists the questions of one category, passed in the launching intent, in a pull-to-refresh list
 * whose rows open the detail screen. Every load, whether a pull or the first one scheduled in
 * initData, goes through onRefresh. onRefresh asks get_question for page 1 of that category and,
 * on success, replaces the contents of items. The adapter was built around that same items list,
 * so notifyDataSetChanged is enough to show the new rows. initView must run before initData
 * because the scheduled load uses listView and adapter.
 */
package com.belsatec.weight.ui.main.community;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.NutriQuestionListAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Category;
import com.belsatec.weight.model.result.Question;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QuestionListActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

    private final String TAG = getClass().getSimpleName();
    /**
     * Shared with the adapter; it is only cleared and refilled, never reassigned, so the adapter
     * always sees the current rows.
     */
    private List<Question> items = new ArrayList<>();

    private PullToRefreshListView listView;
    private NutriQuestionListAdapter adapter;
    private ImageView iv_back;
    private TextView title;
    private Category category;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);
        initView();
        initData();
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        listView = (PullToRefreshListView) findViewById(R.id.listview);
        adapter = new NutriQuestionListAdapter(this, items, R.layout.fragment_question_listitem);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        // Any touch on the list ends a showing refresh indicator; returning false leaves the event
        // unconsumed so the list still scrolls and handles pulls.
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
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        category = getExtraObj1(Category.class);
        title.setText(category.getTitle());
        // On a fresh create items is always empty, so the first load is always scheduled. The
        // delay lets the list lay out before setRefreshing shows the indicator; onRefresh then
        // loads just as a pull would.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the list's header row, so the first question sits at position 1; tapping
        // position 1 reads items.get(0).
        Question question = items.get(position - 1);
        Log.i(TAG, question.toString());
        UI.startQuestionDetail(this, question);
    }

    @Override
    public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
        int category_id = category.getQcId();
        // The page number is fixed at 1, so each refresh reloads only the first page.
        AppData.get_question(1, category_id, new Callback<Result<List<Question>>>() {

            @Override
            public void success(Result<List<Question>> result, Response response) {
                listView.onRefreshComplete();
                // Clearing before addAll makes each refresh replace the rows instead of appending,
                // so repeated pulls do not duplicate questions.
                items.clear();
                items.addAll(result.getBody());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // The indicator is stopped on both paths; on failure the rows already shown stay.
                listView.onRefreshComplete();
                UI.error(QuestionListActivity.this, retrofitError);
            }
        });
    }
}
