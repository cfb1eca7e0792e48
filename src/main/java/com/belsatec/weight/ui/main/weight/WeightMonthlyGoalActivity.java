/*
 * Builds the period-by-period breakdown of the current user's weight task and shows it in a list
 * with pull gestures turned off. onCreate runs initView first, which binds the list to an adapter
 * over items. It then runs initData, which refills that same list and notifies the adapter. Each
 * period starts where the previous one ended plus one day, and the last period is cut off at the
 * task's finish time.
 */
package com.belsatec.weight.ui.main.weight;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.MonthlyWeightGoalAdapter;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.model.result.WeightDailyTask;
import com.belsatec.weight.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class WeightMonthlyGoalActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    private PullToRefreshListView listView;
    /**
     * Shared with the adapter built in initView, so initData must refill this instance rather than
     * replace it.
     */
    private List<WeightDailyTask> items=new ArrayList<>();
    private TargetTask targetTask;
    private MonthlyWeightGoalAdapter adapter;
    ImageView iv_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_monthly_goal);
        initView();
        initData();
    }

    private void initView(){
        iv_back=(ImageView)findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView=(PullToRefreshListView)findViewById(R.id.listview);
        adapter=new MonthlyWeightGoalAdapter(this,items);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setAdapter(adapter);
        // Every touch ends any pending refresh state, and returning false leaves scrolling to the
        // list.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listView.onRefreshComplete();
                return false;
            }
        });
    }

    private void initData(){
      targetTask=AppConfig.getCurrentUser().getWeightTask();
        if(targetTask!=null) {
            items.clear();
            // startDt is the moving cursor for all periods, set to the task start's calendar date
            // through a yyyyMMdd round trip.
            Date startDt=Date.valueOf(new Date(targetTask.getStartDay(),false).getYyyyMMddDate());
            for (int i=0;i<targetTask.getTaskCycles();i++){
                WeightDailyTask data=new WeightDailyTask();
                data.setTargetWeight(targetTask.getSpeed());
                // A copy is taken because startDt keeps being advanced in place.
                data.setStartDate(Date.valueOf(startDt.getYyyyMMddDate()));
                // Example: a start on day 1 gives an end on day 35, and the addDay(1) at the
                // loop's end makes the next start day 36.
                startDt.addDay(34);
                data.setEndDate(Date.valueOf(startDt.getYyyyMMddDate()));
                // The last day counts whole: the lookups below take weights before the end.
                data.getEndDate().setHour(23);
                data.getEndDate().setMinute(59);
                data.getEndDate().setSecond(59);
                // A period that runs past the finish time is clipped to it. Its target becomes the
                // remainder of the total loss over speed, so start 80, goal 68 and speed 5 give 12
                // % 5 = 2.
                if(data.getEndDate().getTimestamp()>targetTask.getFinishedDay()){
                    data.setEndDate(new Date(new java.util.Date(targetTask.getFinishedDay())));
                    float monthTaskSpeed= (targetTask.getStartWeight()-targetTask.getGoalWeight())%targetTask.getSpeed();
                    data.setTargetWeight(monthTaskSpeed);
                }
                Weight firstWeight = AppData.Db.getWeightByBwteen(data.getStartDate(), data.getEndDate(), false);
                Weight lastWeight = AppData.Db.getWeightByBwteen(data.getStartDate(), data.getEndDate(), true);
                // The two lookups differ only in their flag, and the stored value is the first
                // result's weight minus the second's.
                data.setSportWeight(firstWeight.getWeight()-lastWeight.getWeight());
                items.add(data);
                startDt.addDay(1);
            }
        }
        // This also runs when there is no task, so the adapter is refreshed over an empty list.
        listView.onRefreshComplete();
        adapter.notifyDataSetChanged();
    }
}
