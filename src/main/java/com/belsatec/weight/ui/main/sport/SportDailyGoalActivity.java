/*
 * Lists the user's daily step goals from the start of the current weight task up to today, newest
 * first. The rows are built locally: each day gets a fixed step target, and the walked steps come
 * from the local database when a record exists for that day. Pull-to-refresh is switched off; the
 * list widget is used only for display. With no current weight task the list stays empty.
 */
package com.belsatec.weight.ui.main.sport;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.DailySportGoalAdapter;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Sport;
import com.belsatec.weight.model.result.SportDailyTask;
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SportDailyGoalActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    private PullToRefreshListView listView;
    private DailySportGoalAdapter adapter;
    private List<SportDailyTask> items = new ArrayList<SportDailyTask>();
    private TargetTask targetTask;
    ImageView iv_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_daily_goal);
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

        listView = (PullToRefreshListView) findViewById(R.id.listview);
        adapter = new DailySportGoalAdapter(SportDailyGoalActivity.this, items);
        // Refresh is disabled, yet onRefreshComplete is still called on touch and after loading so
        // no refresh state is left showing.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setAdapter(adapter);
        // Returning false lets the list keep handling the touch normally for scrolling and taps.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                listView.onRefreshComplete();
                return false;
            }
        });
    }

    private void initData() {
        targetTask = AppConfig.getCurrentUser().getWeightTask();
        if (targetTask != null) {
            items.clear();
            // Both ends are rebuilt from their yyyyMMdd strings, so the day-by-day walk and
            // compareDay work on whole days.
            Date startDt = Date.valueOf(new Date(targetTask.getStartDay(), false).getYyyyMMddDate());
            Date endDt = Date.valueOf(new Date().getYyyyMMddDate());
            int i = 0;
            // A do-while adds at least one row, even when the start day is after today. For a task
            // started three days ago, the loop adds four rows: the start day, two middle days and
            // today.
            do {
                final SportDailyTask data = new SportDailyTask();
                // The first seven days of the task (i from 0 to 6) target 8000 steps, and every
                // later day targets 10000. Day eight, where i is 7, is the first with 10000.
                data.setTargetStep(i < 7 ? 8000 : 10000);
                // The row gets its own Date rebuilt from the day string, while startDt itself
                // keeps advancing.
                data.setDate(Date.valueOf(startDt.getYyyyMMddDate()));
                final Sport sport = AppData.Db.getSport(data.getDate().getYyyyMMddDate());
                if (sport != null) data.setSportStep(sport.getStepCount());
                startDt.addDay(1);
                i++;
                // Inserting at index 0 reverses the order, so today ends up as the first row.
                items.add(0, data);
            } while (startDt.compareDay(endDt) <= 0);
        }
        listView.onRefreshComplete();
        adapter.notifyDataSetChanged();
    }

}
