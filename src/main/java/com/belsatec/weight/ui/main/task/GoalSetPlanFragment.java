/*
 * Lets the user pick a target weight on a ruler bounded by BMI-based weights for their height, and
 * a loss speed on a second ruler. initData caches last_weight and currentUser, and onClick relies
 * on both. On accept it checks the choice against the stored weight. A user without a weight task
 * is sent to the preparation screen with the new Goal. A user who has one submits it straight to
 * the server, stores the returned task on the user and switches to the GoalDayTask tab.
 */
package com.belsatec.weight.ui.main.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.TabChangedEvent;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Goal;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import me.wellevex.widget.LostWeightSpeedRulerView;
import me.wellevex.widget.WeightRulerView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GoalSetPlanFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    private WeightRulerView ruler;

    private LostWeightSpeedRulerView speed_ruler;

    private TextView tv_goal_weight;

    private Button accept;

    private ProgressDialog progress;

    private User currentUser;

    private  Goal goal;

    private Weight last_weight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_goal_plan, null);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        ruler = (WeightRulerView) view.findViewById(R.id.ruler);
        speed_ruler = (LostWeightSpeedRulerView) view.findViewById(R.id.speed_ruler);
        tv_goal_weight =  (TextView) view.findViewById(R.id.tv_goal_weight);
        accept = (Button) view.findViewById(R.id.accept);
        accept.setOnClickListener(this);
        progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(R.string.msg_goal_submit));
        progress.setCancelable(false);
    }

    private void initData() {
        // Fetched once when the view is built; null means there is no weight record, which blocks
        // accepting in onClick.
        last_weight = AppData.Db.getWeight(0);
        currentUser = AppConfig.getCurrentUser();
        // Weight equals BMI times the squared height in metres, e.g. height 170 gives 1.7 squared
        // 2.89, so BMI 18.5 gives 53, BMI 24 gives 69 and BMI 28 gives 81 after rounding.
        int healthLineWeightMin = (int) Math.round(18.5 * Math.pow((double) currentUser.getHeight() / 100, 2));
        int healthLineWeightMax = (int) Math.round(24 * Math.pow((double)currentUser.getHeight() / 100, 2));
        int healthLineWeightWarnning = (int) Math.round(28 * Math.pow((double)currentUser.getHeight() / 100, 2));

        // The starting ruler point uses BMI 20 for females and 22 otherwise, e.g. at 170 that is
        // 58 or 64.
        int healthLineWeightMiddle = (int) Math.round((currentUser.getSex() == User.SEX_FEMALE ? 20 : 22) * Math.pow((double)currentUser.getHeight() / 100, 2));
        // The healthy range text is set first and then replaced by one of the two warnings below,
        // so the warnings must come after this line.
        tv_goal_weight.setText(Html.fromHtml(String.format(getResources().getString(R.string.goal_weight), healthLineWeightMin, healthLineWeightMax)));
        if(last_weight == null){
            tv_goal_weight.setText("请先称重再设置目标！");
        }else{
            // Compared with the unrounded threshold, e.g. 53.465 at height 170, so a weight of
            // 53.4 warns even though the ruler minimum rounds to 53.
            if(last_weight.getWeight() <= 18.5 * Math.pow((double)currentUser.getHeight() / 100, 2)){
                tv_goal_weight.setText("您的体重过轻，为了个人健康，建议适当增重");
            }
        }

        // The ruler spans BMI 18.5 to BMI 28, marks BMI 24 as the health line and starts at the
        // middle value; postInvalidate asks for a redraw with these values.
        ruler.setmMaxWeight(healthLineWeightWarnning);
        ruler.setmMinWeight(healthLineWeightMin);
        ruler.setmHealthLineWeight(healthLineWeightMax);
        ruler.setmRulerWeight(healthLineWeightMiddle);
        ruler.postInvalidate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept:
                // Checks run in order: no weight, underweight, then a target not below the current
                // weight, e.g. a target of 60 at a weight of 60 is rejected.
                if(last_weight == null){
                    UI.MsgBox.show(getActivity(), "请先称重再设置目标！");
                }else if(last_weight.getWeight() <= 18.5 * Math.pow((double)currentUser.getHeight() / 100, 2)){
                    UI.MsgBox.show(getActivity(), "您的体重过轻，为了个人健康，建议适当增重");
                }else if(ruler.getmRulerWeight() >= last_weight.getWeight()){
                    UI.MsgBox.show(getActivity(), "减肥体重不得高于当前体重");
                }
                else{
                    // Built from the ruler's selected weight and the speed ruler's mSpeed, with 0L
                    // as the third argument.
                    goal = new Goal(ruler.getmRulerWeight(), speed_ruler.mSpeed, 0L);
                    // Without an existing task the goal goes to the preparation screen; otherwise
                    // it is submitted here as an update.
                    if (currentUser.getWeightTask() == null) UI.startGoalStartPreparation(getActivity(), goal);//开始准备
                    else {
                        //更新
                        progress.show();
                        AppData.put_goal(goal.getGoal_weight(), goal.getGoal_length(), new Callback<Result<TargetTask>>() {
                            @Override
                            public void success(Result<TargetTask> targetTaskResult, Response response) {
                                if (progress != null) progress.dismiss();
                                if (targetTaskResult.isSuccess()) {
                                    UI.makeToast(getActivity(), R.string.msg_goal_success);
                                    // The returned task replaces the user's task and the user is
                                    // saved again, then both the tab change and the task page
                                    // refresh are posted.
                                    currentUser.setWeightTask(targetTaskResult.getBody());
                                    AppConfig.setCurrentUser(currentUser);
                                    EventBus.getDefault().post(new TabChangedEvent("GoalDayTask"));
                                    EventBus.getDefault().post(new UpdateUiEvent(UpdateUiEvent.Page.Task));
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
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
