/*
 * Shows the outcome screen for the current user's weight task. initData uses the task's status
 * codes to pick a message, a background image and which buttons are visible. A background thread
 * then reveals that message one character at a time while the image plays a shake animation. The
 * buttons switch tabs by posting TabChangedEvent names, start the continue flow, or ask the server
 * to keep the goal. The reveal thread reads share_msg and isPause, so share_msg must be final
 * before the thread starts, and onPause only cuts the remaining waits.
 */
package com.belsatec.weight.ui.main.task;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 完成/实行/失败目标
 */
public class GoalJumpFragment extends BaseFragment implements View.OnClickListener, Runnable {

    private final String TAG = getClass().getSimpleName();

    private TextView tv_goal_msg;

    private Button new_task, keep_task, update_task, continue_task;

    private ProgressDialog progress;

    /**
     * Read from the current user each time the view is built; when null, share_msg stays empty and
     * every button keeps its layout visibility.
     */
    TargetTask lastTask;

    /**
     * Reset to empty before classification, so a status matching no branch gives a reveal loop
     * that shows nothing.
     */
    private String share_msg;

    /**
     * Set false before the reveal thread starts; once onPause sets it true, the rest of the reveal
     * runs without sleeping.
     */
    private boolean isPause = false;

    private ImageView iv_goal_share_bg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_goal_jump, null);
        // initView must run first because initData changes the buttons' and image's visibility and
        // content through these fields.
        initView(view);
        initData();
        return view;
    }

    private void initView(View v){
        tv_goal_msg = (TextView) v.findViewById(R.id.tv_goal_msg);
        iv_goal_share_bg = (ImageView) v.findViewById(R.id.iv_goal_share_bg);
        new_task = (Button) v.findViewById(R.id.new_task);
        new_task.setOnClickListener(this);
        keep_task = (Button) v.findViewById(R.id.keep_task);
        keep_task.setOnClickListener(this);
        update_task = (Button) v.findViewById(R.id.update_task);
        update_task.setOnClickListener(this);
        continue_task = (Button) v.findViewById(R.id.continue_task);
        continue_task.setOnClickListener(this);
    }

    private void initData(){
        share_msg = "";
        lastTask = AppConfig.getCurrentUser().getWeightTask();
        if(lastTask != null){
            // The cycle number shown is one less than the current cycle, e.g. current cycle 3
            // reports cycle 2 as finished; only update and continue stay visible.
            if(lastTask.getStatus() == 2 && lastTask.getCycleStatus() == 1){
                //完成一个周期
                int finishedCycle  = lastTask.getCurrentCycle() - 1;
                new_task.setVisibility(View.GONE);
                keep_task.setVisibility(View.GONE);
                update_task.setVisibility(View.VISIBLE);
                continue_task.setVisibility(View.VISIBLE);
                share_msg = getString(R.string.goal_cycle_finished, finishedCycle);
                iv_goal_share_bg.setImageResource(R.drawable.goal_cycle_failed);
            }else if(lastTask.getStatus() == 3){
                if(lastTask.isKeepTask()){
                    share_msg = getString(R.string.goal_keep);
                    iv_goal_share_bg.setImageResource(R.drawable.goal_keep_complete);
                }else{
                    if (lastTask.isAchieveTarget()){
                        share_msg = getString(R.string.goal_completed);
                        iv_goal_share_bg.setImageResource(R.drawable.goal_share_complete);

                    }else{
                        //整个目标失败
                        share_msg = getString(R.string.goal_lose);
                        iv_goal_share_bg.setImageResource(R.drawable.goal_share_lose);
                        //任务失败，隐藏保持目标按钮
                        keep_task.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        isPause = false;
        // Started only after share_msg is fixed, since run() reads it from the new thread.
        new Thread(this).start();
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.goal_pre_shake);
        iv_goal_share_bg.startAnimation(anim);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.new_task:
                EventBus.getDefault().post(new TabChangedEvent("GoalSetPlan"));
                break;
            case R.id.keep_task:
                // Built on the first tap only and reused afterwards; it is not cancelable, so only
                // the callback can close it.
                if (progress == null) {//确认执行目标
                    progress = new ProgressDialog(getActivity());
                    progress.setMessage(getString(R.string.msg_goal_submit));
                    progress.setCancelable(false);
                }
                progress.show();
                AppData.keep_goal(new Callback<Result<TargetTask>>() {
                    @Override
                    public void success(Result<TargetTask> targetTaskResult, Response response) {
                        // Dismissed before the result is checked, so the dialog closes whether the
                        // server accepts or rejects the request.
                        if (progress != null) progress.dismiss();
                        if (targetTaskResult.isSuccess()) {
                            // On success the stored goal preparation is cleared and the
                            // GoalDayTask tab is requested; on rejection the screen stays for a
                            // retry.
                            AppConfig.setGoalPreparation(null);
                            UI.makeToast(getActivity(), R.string.msg_goal_success);
                            EventBus.getDefault().post(new TabChangedEvent("GoalDayTask"));
                        } else {
                            UI.makeToast(getActivity(), R.string.msg_goal_fail);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (progress != null) progress.dismiss();
                        UI.error(getActivity(), error);
                    }
                });
                break;
            case R.id.update_task:
                EventBus.getDefault().post(new TabChangedEvent("GoalUpdatePlan"));
                break;
            case R.id.continue_task:
                UI.startContinueTask(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void run() {
        // A message of length n gives n+1 updates, e.g. "abc" shows 0, 1, 2, then 3 visible
        // characters about 100 ms apart; an empty message gives one update with nothing visible.
        for (int i = 0; i <= share_msg.length(); i++) {
            try {
                if (!isPause) {//pause后不再等待，直接显示完
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A new builder is made each step because the span range differs; at i equal to the
            // length the transparent span is empty and the full text shows.
            final SpannableStringBuilder style = new SpannableStringBuilder(share_msg);
            //让i之后的文字透明，逐字显示
            style.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), i, share_msg.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // This loop runs on its own thread, and the text view may only be changed on the UI
            // thread. Posting through the view still works once the fragment has left its activity.
            tv_goal_msg.post(new Runnable() {
                @Override
                public void run() {
                    tv_goal_msg.setText(style);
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
