/*
 * Shows a start button that sends the goal weight and length, saved earlier as the goal
 * preparation in AppConfig, to the server through AppData.put_goal. On success the stored
 * preparation is cleared and a TabChangedEvent switches to the GoalDayTask tab. On a rejected
 * result or a network error a toast or error message appears and the preparation stays stored, so
 * the button can be pressed again.
 */
package com.belsatec.weight.ui.main.task;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.TabChangedEvent;
import com.belsatec.weight.model.Goal;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GoalPreparationFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    Button btn_start;
    private ProgressDialog progress;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_goal_preparation, null);
        initView(view);
        initData();
        return view;
    }

    private void initView(View v){
        btn_start = (Button) v.findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);
        // Built once per view and not cancelable, so it stays up until one of the put_goal
        // callbacks dismisses it.
        progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(R.string.msg_goal_submit));
        progress.setCancelable(false);
    }

    private void initData() {

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                // Reads the goal stored by GoalStartPreparationActivity's start button; weight and
                // length are taken out before the dialog shows.
                Goal goal = AppConfig.getGoalPreparation();
                int goalWeight = goal.getGoal_weight();
                int length = goal.getGoal_length();
                progress.show();
                AppData.put_goal(goalWeight, length, new Callback<Result<TargetTask>>() {
                    @Override
                    public void success(Result<TargetTask> targetTaskResult, Response response) {
                        // Dismissed before the result is checked, so the dialog closes on both
                        // accepted and rejected responses.
                        if (progress != null) progress.dismiss();
                        if (targetTaskResult.isSuccess()) {
                            AppConfig.setGoalPreparation(null);
                            UI.makeToast(getActivity(), R.string.msg_goal_success);
                            EventBus.getDefault().post(new TabChangedEvent("GoalDayTask"));
                        }
                        else{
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
            default:
                break;
        }
    }
}
