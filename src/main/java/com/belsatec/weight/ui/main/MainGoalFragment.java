/*
 * Shows one of five goal screens inside a FragmentTabHost whose tab strip is hidden, so the
 * visible screen is chosen only from code. onCreate registers with EventBus, then onCreateView
 * builds the tabs and picks a first tab from the current user's weight task or any goal
 * preparation. The field tab remembers the chosen tag: onResume selects it again, and
 * TabChangedEvent messages replace it from elsewhere in the app.
 */
package com.belsatec.weight.ui.main;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.TabChangedEvent;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.ui.main.task.GoalDayTaskFragment;
import com.belsatec.weight.ui.main.task.GoalJumpFragment;
import com.belsatec.weight.ui.main.task.GoalPreparationFragment;
import com.belsatec.weight.ui.main.task.GoalSetPlanFragment;
import com.belsatec.weight.ui.main.task.GoalUpdatePlanFragment;

import de.greenrobot.event.EventBus;

/**
 * 目标
 * 
 */
public class MainGoalFragment extends BaseFragment {
	private final String TAG = getClass().getSimpleName();
	private FragmentTabHost tabHost;
	/**
	 * Holds the tag of the screen to show; it must match a tag added in initView.
	 */
	private String tab = "GoalSetPlan";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here, before onCreateView, means an event can arrive while tabHost is still
		// null; the catch in onEvent then absorbs the failure, but tab has already been updated
		// and is applied later.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_goal, null);
		initView(view);
		initData();
		return view;
	}

	private void initView(View view) {
		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		// setup must run before any addTab call; the child fragment manager makes the tab
		// fragments belong to this fragment, placed in the tabcontent container.
		tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
		// With the widget gone, initData, onResume and onEvent are the only ways the visible tab
		// changes.
		tabHost.getTabWidget().setVisibility(View.GONE);
		// These tag strings are the ones that initData and onEvent select by, so renaming one
		// means changing all three places.
		tabHost.addTab(tabHost.newTabSpec("GoalSetPlan").setIndicator(getString(R.string.tab_task_setplan)), GoalSetPlanFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("GoalUpdatePlan").setIndicator(getString(R.string.tab_task_updateplan)),
				GoalUpdatePlanFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("GoalPreparation").setIndicator(getString(R.string.tab_task_preparation)), GoalPreparationFragment.class,
				null);
		tabHost.addTab(tabHost.newTabSpec("GoalDayTask").setIndicator(getString(R.string.tab_task_daytask)), GoalDayTaskFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("GoalJump").setIndicator(getString(R.string.tab_task_share)), GoalJumpFragment.class, null);
	}

	/**
	 * A task with status 2 and cycleStatus 0 gives GoalDayTask, status 2 with any other
	 * cycleStatus or status 3 gives GoalJump, and any other status leaves tab unchanged. With no
	 * task, a goal preparation gives GoalPreparation; otherwise GoalSetPlan is picked only while
	 * tab is null or still the default, so a tab set earlier by an event is kept.
	 */
	private void initData() {
		if (AppConfig.getCurrentUser().getWeightTask() != null)// 已有任务
		{
			if (AppConfig.getCurrentUser().getWeightTask().getStatus() == 2) {
				if (AppConfig.getCurrentUser().getWeightTask().getCycleStatus() == 0)// 执行中
				{ // 显示日任务
					tab = "GoalDayTask";
					tabHost.setCurrentTabByTag("GoalDayTask");
				} else {
					tab = "GoalJump";
					tabHost.setCurrentTabByTag("GoalJump");
				}
			} else if (AppConfig.getCurrentUser().getWeightTask().getStatus() == 3) {
				tab = "GoalJump";
				tabHost.setCurrentTabByTag("GoalJump");
			}
		} else if (AppConfig.getGoalPreparation() != null) {
			tab = "GoalPreparation";
			tabHost.setCurrentTabByTag("GoalPreparation");
		} else if (tab == null || tab.equals("GoalSetPlan")) {
			tab = "GoalSetPlan";
			tabHost.setCurrentTabByTag("GoalSetPlan");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreateView, so it shows whatever initData or an event stored in tab.
		tabHost.setCurrentTabByTag(tab);
	}

	/**
	 * The name must equal a tag exactly; an unknown name changes nothing. GoalSetPlan is checked
	 * apart from the else-if chain that follows, which it never matches.
	 */
	public void onEvent(TabChangedEvent event) {
		try {
			if (event.getTabName().equals("GoalSetPlan")) {
				tab = "GoalSetPlan";
				tabHost.setCurrentTabByTag("GoalSetPlan");
			}
			if (event.getTabName().equals("GoalUpdatePlan")) {
				tab = "GoalUpdatePlan";
				tabHost.setCurrentTabByTag("GoalUpdatePlan");
			} else if (event.getTabName().equals("GoalDayTask")) {
				tab = "GoalDayTask";
				tabHost.setCurrentTabByTag("GoalDayTask");
			} else if (event.getTabName().equals("GoalPreparation")) {
				tab = "GoalPreparation";
				tabHost.setCurrentTabByTag("GoalPreparation");
			} else if (event.getTabName().equals("GoalJump")) {
				tab = "GoalJump";
				tabHost.setCurrentTabByTag("GoalJump");
			}
		} catch (Exception e) {
		}

	}
}
