/*
 * Shows today's step and calorie totals against a step goal, and a bar chart of past activity,
 * using records read from a wristband over Bluetooth LE. Tapping sync checks Bluetooth, then
 * either scans for the band or, if connected, starts reading data. The Shadow callbacks drive each
 * next step: pairing, writing the user profile, reading day summaries, then detailed records. Each
 * record is stored in AppData.Db. When the final temporary record arrives, an UpdateUiEvent makes
 * initData reload the totals and chart. Dialog auto-close, scan timeout and chart loading are each
 * posted to their own Handler, and onDestroy removes them.
 */
package com.belsatec.weight.ui.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.ShadowEvent;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.DailySport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.LocalSport;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Sport;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.wellevex.androidcharts.SportBarChart;
import me.wellevex.androidcharts.SportChartView;
import me.wellevex.shadow.Shadow;
import me.wellevex.shadow.ShadowCallback;
import me.wellevex.shadow.model.DayPedoMeter;
import me.wellevex.shadow.model.PedoMeter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * onClick here serves only the sync button; the other views get their own anonymous listeners, and
 * chart date changes arrive through onDateChanged.
 */
public class HomeSportInfoFragment extends BaseFragment  implements View.OnClickListener, SportChartView.OnDateChooseListener {
	private final String TAG=getClass().getSimpleName();
    private LinearLayout ll_step,ll_calorie;
	private SportBarChart barchart;
	private RelativeLayout rl_goal;
    private TextView step,calorie,goal_step;
    private Button btn_sync;
    private Button no_data;
    /**
     * Null means the user has no weight task; initData then shows a fixed no-goal message instead
     * of a step goal.
     */
    private TargetTask targetTask;
	private SportChartView sportCharView;
	private Shadow shadow;
	/**
	 * Set by onDiscovered and reset to null before each scan, so stopScanRunnable can tell whether
	 * anything was found in time.
	 */
	private Shadow.Device device;
	private ProgressDialog progress;
	/**
	 * Its minute values are added to the stored totals only when no daily summary exists for
	 * today.
	 */
	private LocalSport tempData;
	/**
	 * 0 without a task, otherwise 8000 or 10000; it is recomputed on every initData and passed to
	 * the sport record screen.
	 */
	Integer goal_steps;
	/**
	 * These three lists run in parallel, one entry per chart bar; onDateChanged clears them and
	 * loadDataRunnable refills them.
	 */
	private List<Float> datas_calorie=new ArrayList<Float>();
	private List<Float> datas_step=new ArrayList<Float>();
	private List<Date> datas_date=new ArrayList<Date>();
	/**
	 * Selects both the aggregation in loadDataRunnable and the label format in getFormat: 0 per
	 * hour of one day, 1 per day, 2 per date range, 3 per month.
	 */
	private int dateType=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Needed for EventBus to deliver ShadowEvent and UpdateUiEvent to the onEvent methods;
		// onDestroy unregisters.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_home_sport_info, null);
		// initView must run first, because initData writes into the views it looks up.
		initView(view);
		initData();
		return view;
	}
	
	private void initView(View view) {
		no_data= (Button) view.findViewById(R.id.no_data);
		goal_step=(TextView) view.findViewById(R.id.goal_step);
        step = (TextView) view.findViewById(R.id.step);
        calorie = (TextView) view.findViewById(R.id.calorie);
        btn_sync=(Button) view.findViewById(R.id.btn_sync);
    	btn_sync.setOnClickListener(this);
    	rl_goal=(RelativeLayout) view.findViewById(R.id.rl_goal);
    	rl_goal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "today_Task");
				UI.startSportDailyGoal(getActivity());
			}
		});
    	ll_step=(LinearLayout) view.findViewById(R.id.ll_step);
    	ll_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "sport_record");
				UI.startSportRecord(getActivity(),goal_steps);
			}
		});
    	ll_calorie=(LinearLayout) view.findViewById(R.id.ll_calorie);
    	ll_calorie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "sport_record");
				UI.startSportRecord(getActivity(),goal_steps);
			}
		});
    	sportCharView=(SportChartView)view.findViewById(R.id.sport_chart);
    	barchart=(SportBarChart) view.findViewById(R.id.chart);
    	sportCharView.setOnDateChooseListener(this);
        // A single non-cancelable dialog is shared by displayDialog, closeDialog and
        // closeDialogRunnable.
        progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
	}
	
	private void initData(){
    	targetTask=AppConfig.getCurrentUser().getWeightTask();
	    // The Shadow is built only once per fragment, so refreshes caused by UpdateUiEvent keep
	    // the current connection.
	    if(shadow==null){
	        Shadow.Device device = AppConfig.getShadowDevice();
	        shadow = new Shadow(getActivity(), device, callback);
	    }


    	// The hint button appears only when the database has no sport entry and
    	// AppConfig.isClickNodata() is true. Clicking it opens the learning screen, hides the
    	// button and updates that flag through setClickNodata.
    	if(AppData.Db.getSport(0)==null&&AppConfig.isClickNodata()){
			no_data.setVisibility(View.VISIBLE);
			no_data.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UI.startAppLerning(getActivity());
					no_data.setVisibility(View.GONE);
					AppConfig.setClickNodata();
				}
			});
		}else{
			no_data.setVisibility(View.GONE);
		}

    	Sport lastSport=AppData.Db.getSport(new Date().getYyyyMMddDate());
    	DailySport daySport=AppData.Db.getDaySport(new Date().getYyyyMMddDate());
    	goal_steps=0;
    	int run_step=0;
    	float run_calorie=0;
    	// Elapsed milliseconds are divided by 86400000, one day. A task started 3 days ago gives
    	// 3, which is below 7, so the goal is 8000. At 10 days it is 10000.
    	if(targetTask!=null){
    		// Lower goal during the first week of the task
    		goal_steps=(new Date().getTimestamp()-targetTask.getStartDay())/86400000<7?8000:10000;
    	}
		 // A daily summary for today wins outright. Otherwise the stored sport totals are used,
		 // plus tempData's minute values when it is set. With neither, both values stay 0.
		 if(daySport!=null){
			
			 run_step = daySport.getSteps();
			 run_calorie = daySport.getCalorie();
		 }else{
			 if (lastSport != null) {
				 run_step = lastSport.getStepCount();
				 run_calorie =lastSport.getCalorieCount();
			 }
			 if(tempData!=null){
				 run_step +=tempData.getMinuteSteps();
				 run_calorie +=tempData.getMinuteCalorie();
			 }
		 }

    	if(targetTask==null){
			goal_step.setText("未设置目标");
		}else{
    		// The goal text shows only while steps remain. With goal 8000 and 8000 steps the
    		// difference is 0, not above 0, so the completed string is shown.
    		if(goal_steps-run_step>0){
    			goal_step.setText(""+goal_steps);
    		}else{
    			goal_step.setText(R.string.hsi_goal_complete);
    		}
    	}
    	step.setText(String.valueOf(run_step));
    	calorie.setText(String.format(getString(R.string.hsi_round_calorie), run_calorie));

		// Success needs no UI change; only a failure is reported to the user.
		AppData.upload_sports(new Callback<Result<String>>() {
			@Override
			public void success(Result<String> result, Response response) {
				if(result.isSuccess()){
				}
			}

			@Override
			public void failure(RetrofitError error) {
				UI.error(getActivity(), error);
			}
		});

		// Reloads the chart for the dates and mode the chart view currently holds, so it also
		// refreshes after a sync.
		onDateChanged(sportCharView.getDates(), dateType);
    	
    }

    @Override
    public void onClick(View v) {
    	// Order matters: missing BLE hardware stops here; Bluetooth being off triggers an enable
    	// request; only then is the band used.
    	if (!isSupportedBluetooth()) {
            UI.makeToast(getActivity(), R.string.msg_hw_bluetooth_not_supported);
        } else if (!isEnabledBluetooth()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getActivity().startActivityForResult(intent, 255);
        } else {
        	dialogHandler.removeCallbacks(closeDialogRunnable);
        	if(!shadow.isConnected()){
        		// Cleared so a device found in an earlier scan cannot hide a failed search in
        		// stopScanRunnable.
        		device = null;
        		displayDialog("开始搜索手环，请保持手环点亮状态。", 20);
            	shadow.startScan();
            	// The 20-second dialog matches the 20000 ms scan timeout, so both end together
            	// when nothing is found.
            	delayStopScan();	
        	}else{
        		// With a live connection the pairing and profile steps are skipped, and the read
        		// chain starts directly.
        		displayDialog("开始读取数据", 60);
        		shadow.readDayPedoMeter();
        	}
        }
	}
    
    /**
     * 消息接收
     * @param event
     */
	public void onEvent(ShadowEvent event) {
		// Request codes come from other screens through EventBus; unknown codes are ignored.
		switch (event.getRequestCode()) {
		case 99:// 蓝牙已开启
			shadow = new Shadow(getActivity(), AppConfig.getShadowDevice(), callback);
			displayMessage("蓝牙已开启，请点击同步！");
			break;
		case 100:// 绑定结果
            // Display of the pairing code is turned off for either result; on success the dialog
            // stays open (duration 0) while the flow continues.
            shadow.syncDisplayCode(false);
            if (event.getResultCode() == Activity.RESULT_OK) {
            	displayDialog("绑定手环成功", 0);
            } else {
            	closeDialog();
            	displayMessage("绑定手环失败，断开连接");
            	shadow.disconnect();
            }
            break;
		case 101:// 解除绑定
			shadow.disconnect();
			AppConfig.setShadowDevice(null);
			// The new Shadow is built with whatever device AppConfig now returns, after the stored
			// one was cleared.
			shadow = new Shadow(getActivity(), AppConfig.getShadowDevice(),
					callback);
			break;
		case 102:// 同步个人数据
			// Profile data is sent only to a connected band; otherwise the event is dropped.
			if(shadow!=null&&shadow.isConnected()){
				Weight weight=AppData.Db.getWeight(0);
    			int height=AppConfig.getCurrentUser().getHeight();
    			float weights=weight==null?0:weight.getWeight();
    			int sex=AppConfig.getCurrentUser().getSex();
    			int age=AppConfig.getCurrentUser().getAge();
    			// The same defaults appear in onConnected and onCodeDisplayed: a zero height
    			// becomes 175, a zero or missing weight 100, and a zero age 18, while sex passes
    			// through unchanged.
    			height=height==0?175:height;
    			weights=weights==0?100:weights;
    			age=age==0?18:age;
    			int goal_step=10000;
    			goal_step=goal_step==0?10000:goal_step;
				shadow.syncConfiguration(height,weights, sex, age, goal_step);
			}
			break;
		default:
			break;
		}
	}
	
	 /**
	  * initData re-reads totals, re-uploads and reloads the chart; any other page value is
	  * ignored.
	  */
	 public void onEvent(UpdateUiEvent event) {
	        if (event.getPage() == UpdateUiEvent.Page.Sport) {
		    	initData();
	        }
	    }
	 
    /**
     * Each callback posts its work with runOnUiThread so dialogs, toasts and database writes run
     * on the UI thread, whatever thread delivers the callback.
     */
    private ShadowCallback callback = new ShadowCallback() {

        @Override
        public void onDiscovered(final Shadow.Device dev) {
            // Stop scanning when find bracelet
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayDialog("发现手环，开始连接。请保点亮手环点亮状态。", 30);
		        	// Stopping the scan here leaves stopScanRunnable still pending, but because
		        	// device is now non-null it shows no error when it fires.
		        	shadow.stopScan();
		        	device=dev;
				}
			});
        }

        @Override
        public void onConnecting() {
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayDialog("正在连接手环，请耐心等待...", 60);
				}
			});
        }

        @Override
        public void onConnected() {
        	// The stored device is read before posting, and its presence decides between a new
        	// pairing and a known band.
        	final Shadow.Device shadowDev = AppConfig.getShadowDevice();
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(shadowDev == null) {
						displayDialog("显示配对码...", 0);
		            } else {
		            	displayDialog("连接手环成功...", 0);
		            }
					// An unpaired band is asked to show a code, which leads to onCodeDisplayed. A
					// known band without synchronized settings gets the profile. Otherwise reading
					// starts at once.
					if (shadowDev == null) {
	                    shadow.syncDisplayCode(true);
	                } else if (!AppConfig.getConfigurationSynchronized()) {
	                	Weight weight=AppData.Db.getWeight(0);
	        			int height=AppConfig.getCurrentUser().getHeight();
	        			float weights=weight==null?0:weight.getWeight();
	        			int sex=AppConfig.getCurrentUser().getSex();
	        			int age=AppConfig.getCurrentUser().getAge();
	        			height=height==0?175:height;
	        			weights=weights==0?100:weights;
	        			age=age==0?18:age;
	        			int goal_step=10000;
	        			goal_step=goal_step==0?10000:goal_step;
	                    shadow.syncConfiguration(height, weights, sex, age, goal_step);
	                } else {
	                	shadow.readDayPedoMeter();
	                }
				}
			});
        }

        @Override
        public void onDisconnecting() {
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 // The dialog is closed first so the toast is not hidden behind an open
					 // progress dialog.
					 closeDialog();
				     displayMessage("正在断开连接...");
				}
			});
        }

        @Override
        public void onDisconnected() {
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					closeDialog();
		        	displayMessage("手环连接已断开");
				}
			});
        }

        @Override
        public void onCodeDisplayed(final boolean flag) {
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
			           // True means the code is visible, and the binding screen opens with the
			           // device from the scan. False follows the binding result in onEvent and
			           // continues by writing the profile.
			           if (flag) {
	                        closeDialog();
	                        displayMessage("配对码已显示");
	                        UI.startBinding(getActivity(), device);
	                    } else {
	                    	displayDialog("绑定手环成功，开始读取数据，请耐心等待。", 60);
	                    }
	                    if (!flag) {
	    	                Weight weight=AppData.Db.getWeight(0);
	            			int height=AppConfig.getCurrentUser().getHeight();
	            			float weights=weight==null?0:weight.getWeight();
	            			int sex=AppConfig.getCurrentUser().getSex();
	            			int age=AppConfig.getCurrentUser().getAge();
	            			height=height==0?175:height;
	            			weights=weights==0?100:weights;
	            			age=age==0?18:age;
	            			int goal_step=10000;
	            			goal_step=goal_step==0?10000:goal_step;
	                        shadow.syncConfiguration(height,weights, sex, age, goal_step);
	                    }
				}
			});
        }

        @Override
        public void onConfigurationSynchronized() {
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The flag is saved so later connections skip the profile step in onConnected.
					AppConfig.setConfigurationSynchronized(true);
	                displayDialog("写入个人信息到手环成功", 0);
	                shadow.readDayPedoMeter();
				}
			});
        }

        @Override
        public void onDateTimeSynchronized() {
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Duration is in seconds; 2 closes the dialog after 2000 ms.
					displayDialog("重新校正手环时间", 2);
				}
			});
        }

        @Override
        public void onPedoMeterRead(final PedoMeter pedoMeter, final int progressInt) {
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A temporary record ends the detailed read. It is not stored; it only posts
					// the refresh. Each earlier record updates the progress text, for example
					// "…45%".
					if(pedoMeter.isTempData()){
						displayDialog("数据同步完成！", 2);
						EventBus.getDefault().post(new UpdateUiEvent(UpdateUiEvent.Page.Sport));
					}else{
						progress.setMessage(String.format("正在读取数据%d%%", progressInt));
					}
					// Each non-temporary record is stored before the next is requested, so the
					// read continues one record per callback until a temporary one arrives.
					if (!pedoMeter.isTempData()){
						AppData.Db.addSport(pedoMeter);
						shadow.readPedoMeter();
					}
				}
			});
        }

        @Override
        public void onDayPedoMeterRead(final DayPedoMeter dayPedoMeter) {
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Every day summary is stored, temporary or not. A temporary one switches the
					// chain from day summaries to detailed records.
					AppData.Db.addDaySport(dayPedoMeter);
					if (!dayPedoMeter.isTempData()) {
						shadow.readDayPedoMeter();
					} else {
						shadow.readPedoMeter();
					}
				}
			});
        }

        @Override
        public void onDateTimeRead(int year, int month, int day, int hour, int minute, int second) {
            getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

				}
			});
        }

        @Override
        public void error(final Exception e) {
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Closing the dialog first keeps it from staying open behind the error box.
					closeDialog();
		            UI.MsgBox.show(getActivity(), "同步出现错误，请重试。可以重新打开蓝牙或重新打开应用，再尝试。");
		            if (e != null) UI.makeToast(getActivity(), e.getMessage());
				}
			});
        }
    };

    /**
     * Fires 20000 ms after a scan starts. It stops the scan and reports failure only if
     * onDiscovered never set device.
     */
    Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            shadow.stopScan();
            if (device == null) {
            	closeDialog();
                UI.MsgBox.show(getActivity(), "搜索不到手环。搜索过程,请点亮手环。");
            }
        }
    };
    
    Handler stopScanHandler = new Handler();

    /**
     * True only when the package manager reports BLE and the adapter is non-null.
     */
    public boolean isSupportedBluetooth() {
        BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        return !(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || adapter == null);
    }

    /**
     * Repeats the support check and then adds adapter.isEnabled(), so it is false on unsupported
     * hardware too.
     */
    public boolean isEnabledBluetooth() {
        BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        return !(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || adapter == null) && adapter.isEnabled();
    }

    private void delayStopScan() {
        stopScanHandler.postDelayed(stopScanRunnable, 20000);
    }
    
    /**
     * The pending auto-close is removed as well, so a later displayDialog is not dismissed by an
     * old timer.
     */
    private void closeDialog(){
    	dialogHandler.removeCallbacks(closeDialogRunnable);
    	progress.dismiss();
    }
    
    public void displayMessage(String msg) {
    	UI.makeToast(getActivity(), msg);
    }
    
    Runnable closeDialogRunnable = new Runnable() {
        @Override
        public void run() {
            progress.dismiss();
        }
    };
    
    Handler dialogHandler = new Handler();

    /**
     * Reuses the one dialog and replaces any earlier auto-close. A positive duration in seconds
     * schedules dismissal, for example 0.5 gives 500 ms. Zero leaves the dialog open until
     * closeDialog or a later call.
     */
    public void displayDialog(String msg, float duration) {
    	progress.setMessage(msg);
    	if(!progress.isShowing()) {
    		progress.show();
    	}
    	dialogHandler.removeCallbacks(closeDialogRunnable);
    	if(duration > 0) {
    		dialogHandler.postDelayed(closeDialogRunnable, (int) (duration * 1000));
    	}
    }
    
    private Handler dataHandler = new Handler();

	@Override
	public void onDateChanged(List<Date> dates, int dateType) {
		// Runs from the chart view and from initData; labels are drawn at once, and the values
		// follow from loadDataRunnable.
		datas_calorie.clear();
		datas_step.clear();
		datas_date.clear();
		// Must be set before getFormat, which reads the field rather than a parameter.
		this.dateType=dateType;
		datas_date=dates;
		barchart.clear();
		barchart.setDatasDate(getFormat(dates));
		barchart.invalidate();
		
		// Removing a pending load first means rapid date changes queue only one reload.
		dataHandler.removeCallbacks(loadDataRunnable);
		dataHandler.post(loadDataRunnable);	
	}
	
	/**
	 * Mode 0 labels by hour, mode 3 by year and month, and every other mode by month and day; the
	 * result has one label per date.
	 */
	public List<String> getFormat(List<Date> dates){
		List<String> liststr=new ArrayList<String>();
		for(int i=0;i<dates.size();i++){
			switch (dateType) {
			case 0:
				liststr.add(String.valueOf(dates.get(i).getHour()));
				break;
			case 3:
				liststr.add(String.valueOf(dates.get(i).getYyyyMMDate()));
				break;
			default:
				liststr.add(String.valueOf(dates.get(i).getMMddDate()));
				break;
			}
		}
		return liststr;
	}
	

	
	/**
	 * Although wrapped in a Thread, it is only posted to dataHandler, so run() executes on that
	 * handler's thread, and the chart is then updated through runOnUiThread.
	 */
	private Runnable loadDataRunnable=new Thread(new Runnable() {
		@Override
		public void run() {
			switch (dateType) {
			// Only the first date's record is read. Its detail strings are split on commas, and
			// each bar sums 12 consecutive entries.
			case 0:// day: sum each 12 detail entries into one bar
				Sport sportdata=AppData.Db.getSport(datas_date.get(0).getYyyyMMddDate());
				if(sportdata!=null&&!StringUtils.isEmpty(sportdata.getStepDetail())){
					String[] steps=sportdata.getStepDetail().split(",");
					String[] calories=sportdata.getCalorieDetail().split(",");
					for(int i=0;i<datas_date.size();i++){
						if(!StringUtils.isEmpty(sportdata.getStepDetail())){
							float stepcout=0;
							float caloriecount=0;
							for(int j=0;j<12;j++){
								// For bar i=2 this adds entries 24 through 35 of the detail
								// arrays.
								stepcout+=Integer.valueOf(steps[i*12+j]);
								caloriecount+=Float.valueOf(calories[i*12+j]);
							}
							datas_calorie.add(caloriecount);
							datas_step.add(stepcout);
						}else{
							datas_calorie.add((float) 0);
							datas_step.add((float) 0);
						}
					}
				}
				break;
			// One bar per date, from that date's stored totals, or 0 when no record exists.
			case 1:
				for(int i=0;i<datas_date.size();i++){
					Sport sport=AppData.Db.getSport(datas_date.get(i).getYyyyMMddDate());
					if(sport!=null){
						datas_calorie.add(sport.getCalorieCount());
						datas_step.add((float)sport.getStepCount());
					}else{
						datas_calorie.add((float) 0);
						datas_step.add((float) 0);
					}
				}
				break;
			case 2:
				for(int i=0;i<datas_date.size();i++){
					String firstdate=datas_date.get(i).getYyyyMMddDate();
					String lastdate;
					// Each range runs from its date to the day before the next date. The last
					// range ends at day 31 of its month, a string bound for the query.
					if(i==datas_date.size()-1){
						lastdate = datas_date.get(i).getYyyyMMDate() +"-31";
					}else{
						// A copy is built so that addDay(-1) works on a new Date rather than on
						// the list entry.
						Date date=new Date(datas_date.get(i+1).getYear(), datas_date.get(i+1).getMonth(), datas_date.get(i+1).getDay());
						lastdate=date.addDay(-1).getYyyyMMddDate();
					}	
					List<Sport> sports=AppData.Db.getSports(firstdate, lastdate);
					float calorie_count=0;
					float steps_count=0;
					float avg_calorie=0;
					float avg_steps=0;
					int count=0;
					String lastDate=null;
					if(sports!=null){
						// count each sport date only once
						for(int g=0;g<sports.size();g++){
							Sport sport=sports.get(g);
							// Only a record whose date differs from the one just before it is
							// counted. Records A, A, B with 100, 50 and 300 steps give (100+300)/2
							// = 200.
							if(lastDate==null||!lastDate.equals(sport.getSportDate())){
								lastDate=sport.getSportDate();
								calorie_count+=sport.getCalorieCount();
								steps_count+=sport.getStepCount();
								count++;
							}
						}
					}
					// Dividing by distinct days gives a daily average; an empty range yields 0
					// instead of dividing by zero.
					avg_calorie=count>0?calorie_count/count:0;
					avg_steps=count>0?steps_count/count:0;
					datas_calorie.add(avg_calorie);
					datas_step.add(avg_steps);
				}
				break;
			// Each bar covers one whole month, from day 01 to day 31 as string bounds, averaged
			// the same way as mode 2.
			case 3:
				for(int i=0;i<datas_date.size();i++){
					String firstdate=datas_date.get(i).getYyyyMMDate() +"-01";
					String lastdate = datas_date.get(i).getYyyyMMDate() +"-31";
					List<Sport> sports=AppData.Db.getSports(firstdate, lastdate);
					float calorie_count=0;
					float steps_count=0;
					float avg_calorie=0;
					float avg_steps=0;
					int count=0;
					String lastDate=null;
					if(sports!=null){
						for(int g=0;g<sports.size();g++){
							Sport sport=sports.get(g);
							if(lastDate==null||!lastDate.equals(sport.getSportDate())){
								lastDate=sport.getSportDate();
								calorie_count+=sport.getCalorieCount();
								steps_count+=sport.getStepCount();
								count++;
							}
						}
					}
					avg_calorie=count>0?calorie_count/count:0;
					avg_steps=count>0?steps_count/count:0;
					datas_calorie.add(avg_calorie);
					datas_step.add(avg_steps);
				}
				break;
			default:
				break;
			}
			// Step, calorie and label lists are handed over together so the bars and labels stay
			// aligned.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					barchart.setDatasStep(datas_step);
					barchart.setDatasCalorie(datas_calorie);
					barchart.setDatasDate(getFormat(datas_date));
					barchart.aminShow();
					barchart.invalidate();
				}
			});
		}
	});
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// After unregistering, the three handlers' pending work is removed so none of it runs
		// against this screen.
		EventBus.getDefault().unregister(this);
		// Nothing posted may run against the closed screen.
		stopScanHandler.removeCallbacks(stopScanRunnable);
		dialogHandler.removeCallbacks(closeDialogRunnable);
		dataHandler.removeCallbacks(loadDataRunnable);
		// Disconnecting and disabling here ends any band session this screen started.
		if(shadow!=null){
			shadow.disconnect();
		    shadow.disable();
		}
	}
	
}
