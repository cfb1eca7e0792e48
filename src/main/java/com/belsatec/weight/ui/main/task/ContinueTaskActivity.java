/*
 * Shows a summary of the user's current weight task and lets them start it again. On open it plays
 * a shake animation and fills in the cycle count, the latest stored weight, the goal weight and
 * the weight still to lose. The start button sends the task id to the server behind a blocking
 * progress dialog. On success it clears the saved goal preparation and closes the screen. When the
 * activity is destroyed after that success, it posts a TabChangedEvent so another screen can
 * switch to its daily-task tab.
 */
package com.belsatec.weight.ui.main.task;

import android.app.ProgressDialog;
import android.os.Bundle;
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
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 *
 * 类描述：继续挑战表态
 */
public class ContinueTaskActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    ImageView iv_back;
    ImageView iv_goal_continue_bg;
    Button btn_start;
    TextView tv_cycles;   // 周期
    TextView tv_current_weight;  // 当前体重
    TextView tv_goal_weight;   // 目标体重
    TextView tv_loss_weight;  // 已减重多少
    /**
     * Read from the current user in initData and used both for the labels and for the task id sent
     * by the start button.
     */
    TargetTask lastTask;     // 上次任务
    private ProgressDialog progress;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continue_task);
        initView();
        initData();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_goal_continue_bg = (ImageView) findViewById(R.id.iv_goal_continue_bg);
        btn_start = (Button) findViewById(R.id.btn_start);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                finish();
            }
        });
        btn_start.setOnClickListener(this);

        tv_cycles = (TextView) findViewById(R.id.tv_cycles);
        tv_current_weight = (TextView) findViewById(R.id.tv_current_weight);
        tv_goal_weight = (TextView) findViewById(R.id.tv_goal_weight);
        tv_loss_weight = (TextView) findViewById(R.id.tv_loss_weight);
    }

    private void initData() {
        lastTask = AppConfig.getCurrentUser().getWeightTask();

        Animation anim = AnimationUtils.loadAnimation(ContinueTaskActivity.this, R.anim.goal_pre_shake);
        iv_goal_continue_bg.startAnimation(anim);

        tv_cycles.setText(String.valueOf(lastTask.getTaskCycles()));
        Weight weight = AppData.Db.getWeight(0);
        // Without a stored weight, the current-weight and loss labels keep their layout text.
        if (weight != null) {
            tv_current_weight.setText(String.format("%1$.1f", weight.getWeight()));
        }
        tv_goal_weight.setText(String.format("%1$.1f", lastTask.getGoalWeight()));
        if (weight != null) {
            // The amount left to lose is current weight minus goal weight with one decimal. For
            // example, 72.5 kg now and a 68.0 kg goal shows "4.5".
            tv_loss_weight.setText(String.format("%1$.1f", weight.getWeight() - lastTask.getGoalWeight()));
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                // The dialog is created on the first tap and reused on later ones.
                if (progress == null) {
                    progress = new ProgressDialog(ContinueTaskActivity.this);
                    progress.setMessage(getString(R.string.msg_goal_submit));
                    // A dialog that cannot be cancelled blocks further taps until the request
                    // returns and dismisses it.
                    progress.setCancelable(false);
                }
                progress.show();
                AppData.continue_goal(lastTask.getTaskId(), new Callback<Result<TargetTask>>() {
                    @Override
                    public void success(final Result<TargetTask> targetTaskResult, final Response response) {
                        if (progress != null){
                            progress.dismiss();
                        }
                        if (targetTaskResult.isSuccess()) {
                            // Clears the stored goal preparation once the server accepts the
                            // continued task.
                            AppConfig.setGoalPreparation(null);
                            UI.makeToast(ContinueTaskActivity.this, R.string.msg_goal_success);
                            // Only setting tab here makes onDestroy post the tab-switch event.
                            // Back navigation and failed requests leave tab null, so no event is
                            // sent.
                            tab = "GoalDayTask";
                            finish();
                        } else {
                            UI.makeToast(ContinueTaskActivity.this, R.string.msg_goal_fail);
                        }
                    }

                    @Override
                    public void failure(final RetrofitError error) {
                        if (progress != null) progress.dismiss();
                        UI.error(ContinueTaskActivity.this, error);
                    }
                });
                break;
        }
    }

    private String tab = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The event is posted from onDestroy, after finish has taken this screen down, so the
        // receiver acts once the screen is gone.
        if (tab != null) EventBus.getDefault().post(new TabChangedEvent(tab));
    }

}
