/*
 * Shown before a new goal starts: it receives a Goal as an extra, types out a tip string one
 * character at a time on a background thread and shakes a background image. Skip sends the goal to
 * the server at once and, on success, targets the GoalDayTask tab. Start saves the goal in
 * AppConfig for the preparation fragment and targets the GoalPreparation tab. Either choice
 * records the tab and finishes; onDestroy then posts the TabChangedEvent, so nothing is posted
 * when the activity closes with tab still null.
 */
package com.belsatec.weight.ui.main.task;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.TabChangedEvent;
import com.belsatec.weight.model.Goal;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GoalStartPreparationActivity extends BaseActivity implements View.OnClickListener, Runnable {

    private final String TAG = getClass().getSimpleName();

    private Goal goal;

    ImageView iv_back, iv_goal_preparation_bg;

    Button btn_start, btn_skip;

    TextView tv_goal_start_pre;

    private ProgressDialog progress;

    /**
     * Name of the tab to switch to, posted from onDestroy; it stays null unless a button sets it.
     */
    private String tab = null;

    private boolean isPause = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goal_preparation);
        initView();
        initData();
    }

    private void initView(){
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_goal_preparation_bg = (ImageView) findViewById(R.id.iv_goal_preparation_bg);
        btn_start = (Button) findViewById(R.id.btn_start);
        btn_skip = (Button) findViewById(R.id.btn_skip);
        tv_goal_start_pre = (TextView) findViewById(R.id.tv_goal_start_pre);

        // Finishes without setting tab, so onDestroy posts no tab change.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_skip.setOnClickListener(this);
        btn_start.setOnClickListener(this);
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.msg_goal_submit));
        progress.setCancelable(false);
    }

    private void initData(){
        isPause = false;
        new Thread(this).start();
        Animation anim = AnimationUtils.loadAnimation(GoalStartPreparationActivity.this, R.anim.goal_pre_shake);
        iv_goal_preparation_bg.startAnimation(anim);
        // Read after the thread starts because run() does not use goal; both buttons need it to be
        // set.
        goal = getExtraObj1(Goal.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_skip:
                int goalWeight = goal.getGoal_weight();
                int length = goal.getGoal_length();
                progress.show();
                AppData.put_goal(goalWeight, length, new Callback<Result<TargetTask>>() {
                    @Override
                    public void success(Result<TargetTask> targetTaskResult, Response response) {
                        if (progress != null) progress.dismiss();
                        if (targetTaskResult.isSuccess()) {
                            UI.makeToast(GoalStartPreparationActivity.this, R.string.msg_goal_success);
                            // Set before finish so onDestroy can post it; on a rejected result the
                            // activity stays open for another try.
                            GoalStartPreparationActivity.this.tab = "GoalDayTask";
                            finish();
                        }
                        else{
                            UI.makeToast(GoalStartPreparationActivity.this, R.string.msg_goal_fail);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (progress != null) progress.dismiss();
                        UI.error(GoalStartPreparationActivity.this, error);
                    }
                });
                break;

            case R.id.btn_start:
                // Stored for GoalPreparationFragment, whose start button later submits it and
                // clears it.
                AppConfig.setGoalPreparation(goal);
                tab = "GoalPreparation";
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The event is posted only once the activity is torn down, so the tab change follows its
        // closing.
        if (tab != null) EventBus.getDefault().post(new TabChangedEvent(tab));
    }

    @Override
    public void run() {
        String tips = getResources().getString(R.string.goal_start_pre);
        // A tip of length n gives n+1 updates about 100 ms apart until onPause; the last update
        // leaves no transparent range.
        for (int i = 0; i <= tips.length(); i++) {
            try {
                if (!isPause) {//pause后不再等待，直接显示完
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            final SpannableStringBuilder style = new SpannableStringBuilder(tips);
            //让i之后的文字透明，逐字显示
            style.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), i, tips.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // The thread may not change the view directly, so each styled text is handed to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_goal_start_pre.setText(style);
                }

            });
        }
    }

    @Override
    public void onPause() {
        isPause = true;//页面暂停后不再逐字等待
        super.onPause();
    }
}
