/*
 * Lets the user pick a goal weight and a loss speed on two rulers, then saves the choice as a new
 * or adjusted weight task. onCreateView inflates the layout and calls initView, which binds the
 * widgets and builds the submit dialog, then initData, which reads the latest stored weight and
 * the current user and sets the rulers from the user's height. onClick checks the chosen goal
 * against the latest weight. It then either opens the goal start screen for a user without a task
 * or sends an adjustment to the server. On success the returned task replaces the user's stored
 * task, and event bus messages ask other screens to switch tab and refresh.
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

/**
 * 目标计划
 */
public class GoalUpdatePlanFragment extends BaseFragment implements
		View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Read from AppConfig in initData and written back to it after a successful adjustment, so
	 * later reads of the current user see the new task.
	 */
	private User currentUser;
	private WeightRulerView ruler;
	private LostWeightSpeedRulerView speed_ruler;
	private Button accept;
	private TextView tv_goal_weight;

	private Weight last_weight;
	private ProgressDialog progress;

	/**
	 * The user's existing weight task: initData uses its goal weight and speed to place the
	 * rulers, and onClick sends its id when adjusting.
	 */
	private TargetTask task;
	private Goal goal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_goal_plan, null);

		initView(v);
		initData();
		return v;
	}

	private void initView(View v) {
		ruler = (WeightRulerView) v.findViewById(R.id.ruler);
		speed_ruler = (LostWeightSpeedRulerView) v
				.findViewById(R.id.speed_ruler);
		tv_goal_weight = (TextView) v.findViewById(R.id.tv_goal_weight);
		accept = (Button) v.findViewById(R.id.accept);

		accept.setOnClickListener(this);

		// Not cancelable, so it stays on screen until one of the server callbacks dismisses it.
		progress = new ProgressDialog(getActivity());
		progress.setMessage(getString(R.string.msg_goal_submit));
		progress.setCancelable(false);
	}

	private void initData() {
		last_weight = AppData.Db.getWeight(0);
		currentUser = AppConfig.getCurrentUser();
		task = currentUser.getWeightTask();

		// Ruler bounds are BMI values times height in metres squared, rounded: 18.5 for the
		// minimum, 24 for the health line and 28 for the maximum. A 170 cm user gives 1.7² = 2.89,
		// so 53, 69 and 81 kg.
		int weightlow = (int) Math.round(18.5 * Math.pow(
				currentUser.getHeight() / 100D, 2));
		int weightmid = (int) Math.round(24 * Math.pow(
				currentUser.getHeight() / 100D, 2));
		int weighthigh = (int) Math.round(28 * Math.pow(
				currentUser.getHeight() / 100D, 2));
		int weight = (int) Math.round((currentUser.getSex() == User.SEX_FEMALE ? 20 : 22)
				* Math.pow(currentUser.getHeight() / 100D, 2));
		tv_goal_weight.setText(Html.fromHtml(String.format(
				getResources().getString(R.string.goal_weight), weightlow,
				weightmid)));
		// A missing or too low weight replaces the range with its warning.
		if (last_weight == null) {
			tv_goal_weight.setText("请先称重再设置目标！");
		} else if (last_weight.getWeight() <= 18.5 * Math.pow(
				currentUser.getHeight() / 100D, 2)) {
			tv_goal_weight.setText("您的体重过轻，为了个人健康，建议适当增重");
		}
		ruler.setmMaxWeight(weighthigh);
		ruler.setmMinWeight(weightlow);
		ruler.setmHealthLineWeight(weightmid);
		// The ruler starts at the task's goal weight, truncated to whole kilograms.
		ruler.setmRulerWeight((int) task.getGoalWeight());
		speed_ruler.setmSpeed(task.getSpeed());
		// Both rulers are redrawn so the values set above show.
		speed_ruler.postInvalidate();
		ruler.postInvalidate();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.accept:
			// Three checks run in order and stop at the first failure: no weight recorded, a
			// latest weight at or below BMI 18.5 for the user's height, or a goal not below the
			// latest weight. For example, a 70 kg goal with a 70 kg latest weight is refused.
			if (last_weight == null) {
				UI.MsgBox.show(getActivity(), "请先称重再设置目标！");
				break;
			}
			if (last_weight.getWeight() <= 18.5 * Math.pow(
					currentUser.getHeight() / 100D, 2)) {
				UI.MsgBox.show(getActivity(), "您的体重过轻，为了个人健康，建议适当增重");
				break;
			}
			if (ruler.getmRulerWeight() >= last_weight.getWeight()) {
				UI.MsgBox.show(getActivity(), "减肥体重不得高于当前体重");
				break;
			}

			goal = new Goal(ruler.getmRulerWeight(), speed_ruler.getmSpeed(), 0L);
			// A user with no stored task goes to the preparation screen with the goal, without a
			// server call here; otherwise the existing task is adjusted on the server.
			if (currentUser.getWeightTask() == null) {// 首次设置目标
				UI.startGoalStartPreparation(getActivity(), goal);
			} else {// 更新已有目标
				progress.show();
				AppData.adjustUserTask(task.getTaskId(),
						goal.getGoal_weight(), goal.getGoal_length(),
						new Callback<Result<TargetTask>>() {
							@Override
							public void success(Result<TargetTask> result,
									Response response) {
								// The dialog is closed before the result is checked, so it goes
								// away whether the server accepts or rejects the change.
								if (progress != null) {
									progress.dismiss();
								}

								if (result.isSuccess()) {
									UI.makeToast(getActivity(),
											R.string.msg_goal_success);
									// Storing the returned task on the user and saving the user
									// lets other screens read it; the two events that follow
									// switch to the day-task tab and refresh the task page.
									currentUser.setWeightTask(result.getBody());// 更新首页数据
									AppConfig.setCurrentUser(currentUser);
									EventBus.getDefault().post(
											new TabChangedEvent("GoalDayTask"));
									EventBus.getDefault().post(
											new UpdateUiEvent(
													UpdateUiEvent.Page.Task));
								} else {
									UI.makeToast(getActivity(),
											R.string.msg_goal_fail);
								}
							}

							@Override
							public void failure(RetrofitError retrofitError) {
								if (progress != null) {
									progress.dismiss();
								}
								UI.error(getActivity(), retrofitError);
							}
						});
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
