/*
 * Shows the user's current body readings next to the change from the previous reading, and charts
 * weight and fat over the date range picked in a WeightChartView. While the fragment is resumed,
 * it registers ScaleReceiver and starts the scan and polling services. Their broadcasts drive a
 * progress dialog, a profile packet written to the scale after it connects, and a confirm dialog
 * that stores a parsed reading. initData refreshes the text views and reloads the chart; it runs
 * on view creation, on Weight UpdateUiEvents, and after a reading is confirmed. Chart loading
 * posts loadDataRunnable to a Handler, which fills three parallel lists and passes them to the
 * WeightBarChart.
 */
package com.belsatec.weight.ui.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornenex.bluetoothauotpair.BluetoolUtil;
import com.dornenex.bluetoothauotpair.PollingUtils;
import com.dornenex.bluetoothauotpair.ScaneBluetoothService;
import com.dornenex.bluetoothauotpair.StringUtils;
import com.dornenex.bluetoothauotpair.TimeService;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.ui.base.BaseFragment;
import com.belsatec.weight.utils.UI;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.wellevex.androidcharts.WeightBarChart;
import me.wellevex.androidcharts.WeightChartView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeWeightInfoFragment extends BaseFragment implements
        View.OnClickListener, WeightChartView.OnDateChooseListener {
    private final String TAG = getClass().getSimpleName();
    // 图表数据
    private List<Float> datas_weight = new ArrayList<Float>();
    /**
     * Kept the same length as datas_weight: index i of each of the three lists describes the same
     * chart bar.
     */
    private List<Float> datas_fat = new ArrayList<Float>();
    private List<Date> datas_date = new ArrayList<Date>();
    /**
     * Set from the first chart date in onDateChanged; only the default branch of loadDataRunnable
     * reads it.
     */
    private String startDate = null;
    private String endDate = null;
    /**
     * Values 0 to 3 choose the per-date query in loadDataRunnable, and getFormat uses the same
     * field to choose the label format; any other value loads the raw record list between
     * startDate and endDate.
     */
    private int dateType = 0;
    private WeightBarChart barChart;

    private Button share;
    private Button no_data;
    private TextView bmi, weight, weight_gap, vfat, vfat_gap;
    private TextView goal_weight;
    private LinearLayout ll_desc;
    private RelativeLayout rl_goal_weight;

    private WeightChartView chartView;

    /**
     * Must run before initData, which writes to these views; the ProgressDialog created here is
     * later shown and dismissed by ScaleReceiver.
     */
    private void initView(View v) {
        no_data = (Button) v.findViewById(R.id.no_data);
        bmi = (TextView) v.findViewById(R.id.bmi);
        weight = (TextView) v.findViewById(R.id.weight);
        weight_gap = (TextView) v.findViewById(R.id.weight_gap);
        rl_goal_weight = (RelativeLayout) v.findViewById(R.id.rl_goal_weight);
        ll_desc = (LinearLayout) v.findViewById(R.id.ll_desc);
        goal_weight = (TextView) v.findViewById(R.id.goal_weight);
        vfat = (TextView) v.findViewById(R.id.vfat);
        vfat_gap = (TextView) v.findViewById(R.id.vfat_gap);
        rl_goal_weight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "month_task");
                UI.startWeightMonthlyGoal(getActivity());
            }
        });
        ll_desc.setOnClickListener(clickRound);
        progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(R.string.msg_hw_weight_reading));
        progress.setCancelable(false);

        chartView = (WeightChartView) v.findViewById(R.id.weight_chart);
        barChart = (WeightBarChart) v.findViewById(R.id.chart);
        chartView.setOnDateChooseListener(this);
        share = (Button) v.findViewById(R.id.btn_share);
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share screen opens only when AppData.Db has a record at index 0, the same
                // record initData shows as the current reading.
                Weight weight = AppData.Db.getWeight(0);
                if (weight == null)
                    UI.makeToast(getActivity(), "暂无体重数据，请先称重！");
                else
                    UI.startWeightShare(getActivity());
            }
        });
    }

    /**
     * Fills the summary from records 0 and 1, shows the no-data prompt when record 0 is missing,
     * starts an upload, and then reloads the chart for the dates it already shows.
     */
    private void initData() {

        Weight w = AppData.Db.getWeight(0);
        Weight w2 = AppData.Db.getWeight(1);

        if (w != null) {
            bmi.setText(String.format("%1$.1f", w.getBmi()));
            weight.setText(String.format("%1$.1f", w.getWeight()));

            // The fat text is the signed part and the decimal part from Weight joined directly,
            // with no separator added.
            vfat.setText(new StringBuilder().append(w.getFatSigned()).append(w.getFatDecimal()).toString());

            if (w2 != null) {
                // Gaps are current minus previous; for example 70.4 and 71.0 give -0.6, which
                // shows the down icon and the text 0.6. A gap of exactly zero shows the up icon.
                float wg = w.getWeight() - w2.getWeight();
                float fg = w.getBodyFat() - w2.getBodyFat();

                weight_gap.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        wg < 0 ? R.drawable.icn_weight_down : R.drawable.icn_weight_up,
                        0, 0);
                vfat_gap.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        fg < 0 ? R.drawable.icn_weight_down : R.drawable.icn_weight_up,
                        0, 0);

                // The value is shown without its sign, because the icon above it already gives the
                // direction.
                weight_gap.setText(String.format("%1$.1f", wg < 0 ? wg * -1 : wg));
                vfat_gap.setText(String.format("%1$.1f", fg < 0 ? fg * -1 : fg));
            }

            no_data.setVisibility(View.GONE);
        } else {

            // The prompt appears only while AppConfig.isClickNodata() is true; a click opens the
            // learning screen, hides the button and calls AppConfig.setClickNodata().
            if (AppConfig.isClickNodata()) {
                no_data.setVisibility(View.VISIBLE);
                no_data.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UI.startAppLerning(getActivity());
                        no_data.setVisibility(View.GONE);
                        AppConfig.setClickNodata();
                    }
                });
            }

        }

        // An upload starts on every refresh. A successful result is ignored, and only a failure
        // reaches the user through UI.error.
        AppData.upload_weights(new Callback<Result<String>>() {
            @Override
            public void success(Result<String> result, Response response) {

                if (result.isSuccess()) {
                }

            }

            @Override
            public void failure(RetrofitError error) {
                UI.error(getActivity(), error);
            }
        });

        // Reuses the dates the chart shows and the last dateType, so the bars reload after the
        // stored data changes.
        onDateChanged(chartView.getDates(), dateType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_home_weight_info, null);

        // initView must come first, because initData dereferences the views it finds.
        initView(v);
        initData();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription lasts from onCreate to onDestroy, so Weight refresh events can arrive
        // even while the fragment is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning runs only between onResume and onPause, where stopLefu undoes it.
        startLefu();
        // Having a weight task also hides the no-data prompt, even when no reading is stored.
        if (AppConfig.getCurrentUser().getWeightTask() == null) {
            goal_weight.setText("尚未设置目标体重");
        } else {
            goal_weight.setText(String.format(
                    "%1$.1f",
                    AppConfig.getCurrentUser().getWeightTask()
                            .getGoalWeight()));
            no_data.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLefu();
    }

    /**
     * Each of the two try blocks swallows any exception, so a failed registration does not stop
     * the services from starting. The same receiver object is reused across resumes.
     */
    public void startLefu() {
        try {
            if (scaleReceiver == null)
                scaleReceiver = new ScaleReceiver();

            // On API 33 and later the receiver is registered as not exported, so only broadcasts
            // sent from inside this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(scaleReceiver, scaleReceiver.filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(scaleReceiver, scaleReceiver.filter);
            }
        } catch (Exception e) {
        }
        try {
            if (scaleService == null)
                scaleService = new Intent(getActivity(), TimeService.class);
            getActivity().startService(scaleService);

            // ScaneBluetoothService is started repeatedly through PollingUtils under its own
            // ACTION, with 10 passed as the interval argument.
            PollingUtils.startPollingService(getActivity(), 10,
                    ScaneBluetoothService.class, ScaneBluetoothService.ACTION);
        } catch (Exception e) {

        }

    }

    /**
     * Reverses startLefu: it unregisters the receiver, broadcasts ACTION_STOP_SERVICE, stops
     * polling and the TimeService, and disables the Bluetooth adapter when BluetoolUtil holds one.
     * Every step's exceptions are swallowed.
     */
    public void stopLefu() {
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered; the catch covers that case.
            getActivity().unregisterReceiver(scaleReceiver);
        } catch (Exception e) {
        }
        try {
            UI.sendBroadcast(getActivity(), "ACTION_STOP_SERVICE");

            PollingUtils.stopPollingService(getActivity(),
                    ScaneBluetoothService.class, ScaneBluetoothService.ACTION);

            if (scaleService != null)
                getActivity().stopService(scaleService);

            if (BluetoolUtil.mBluetoothAdapter != null) {
                BluetoolUtil.mBluetoothAdapter.disable();

            }

        } catch (Exception e) {
        }
    }

    /**
     * greenrobot EventBus delivers to public methods named onEvent; only events for the Weight
     * page trigger a refresh.
     */
    public void onEvent(UpdateUiEvent event) {

        if (event.getPage() == UpdateUiEvent.Page.Weight)
            initData();
    }

    /**
     * Attached to ll_desc; it opens the detail screen only when a current record exists.
     */
    private OnClickListener clickRound = new OnClickListener() {

        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(getActivity(), "today_details");
            Weight w = AppData.Db.getWeight(0);
            if (w == null)
                UI.makeToast(getActivity(), "暂无体重数据，请先称重！");
            else
                UI.startWeightDetail(getActivity());
        }
    };
    /**
     * Non-null while a reading dialog is open; ACTION_READ_DATA ignores new readings until it is
     * cleared by the dialog's button or by the 15 second timer.
     */
    private AlertDialog confirm;
    private ProgressDialog progress;
    private Intent scaleService;
    private ScaleReceiver scaleReceiver;

    /**
     * Handles the scan and connection broadcasts listed in filter and turns a read message into a
     * stored Weight once the user confirms.
     */
    private class ScaleReceiver extends BroadcastReceiver {

        private final String Tag = ScaleReceiver.class.getSimpleName();

        public final IntentFilter filter = new IntentFilter() {
            {
                addAction("ACTION_NOT_FOUND_DEVICE"); // 未发现设备
                addAction("ACTION_FOUND_DEVICE"); // 发现设备
                addAction("ACTION_DATA_TO_GAME");
                addAction("ACTION_CONNECT_SUCCESS"); // 完成配对
                addAction("ACTION_CONNECT_ERROR"); // 处理异常
                addAction("ACTION_READ_DATA"); // 数据处理
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are dropped while the fragment is not marked visible to the user, so only
            // the visible page reacts to the scale.
            if (!getUserVisibleHint())
                return;

            String action = intent.getAction();

            if (action.equals("ACTION_START_DISCOVERY")
                    || action.equals("ACTION_NOT_FOUND_DEVICE")) {
                // 开始扫描、未找到蓝牙设备，不做任何处理
            } else if (action.equals("ACTION_FOUND_DEVICE")) {

                // The progress dialog is dismissed either when a reading arrives or by this timer
                // after 15000 ms, whichever comes first.
                progress.show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Clearing confirm here lets a later reading open a new dialog; the
                            // catch covers a dismiss after the fragment's window has gone.
                            confirm = null;
                            progress.dismiss();
                        } catch (Exception e) {

                        }

                    }
                }, 15000);

            } else if (action.equals("ACTION_CONNECT_SUCCESS")) {

                // The profile packet is sent only after BluetoolUtil has recorded a connected
                // device and when mChatService exists.
                if (BluetoolUtil.lastDevice != null) {

                    int h = AppConfig.getCurrentUser().getHeight();
                    int age = AppConfig.getCurrentUser().getAge();
                    String sex = String.valueOf(AppConfig.getCurrentUser().getSex());
                    // The body is fixed "00", then "0" plus the sex value, then "00", height in
                    // hex, age in hex, then "01". For example, sex 1, height 170 and age 30 give
                    // "000100aa1e01". The fallbacks for values of 15 or less keep each field at
                    // two or more hex digits.
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("00");
                    stringBuffer.append("0" + sex);
                    stringBuffer.append("00");
                    if (h > 15) {//身高
                        stringBuffer.append(Integer.toHexString(h));
                    } else {
                        stringBuffer.append(Integer.toHexString(155));
                    }
                    if (age > 15) {//年龄
                        stringBuffer.append(Integer.toHexString(age));
                    } else {
                        stringBuffer.append(Integer.toHexString(16));
                    }
                    stringBuffer.append("01");
                    if (BluetoolUtil.mChatService != null) {
                        // 计算校验位
                        String bCC = StringUtils.getBCC(StringUtils
                                .hexStringToByteArray(stringBuffer.toString()));
                        byte[] dataArray = StringUtils.hexStringToByteArray("FE" + stringBuffer.toString() + bCC);
                        BluetoolUtil.mChatService.write(dataArray);
                    }
                }

            } else if (action.equals("ACTION_CONNECT_ERROR")) {

            } else if (action.equals("ACTION_DATA_TO_GAME")) {

            } else if (action.equals("ACTION_READ_DATA")) {

                // Only one reading dialog is open at a time; readings that arrive while it shows
                // are discarded, not queued.
                if (confirm == null || !confirm.isShowing()) {
                    int h = AppConfig.getCurrentUser().getHeight();
                    // Parsing uses the user's height; a null result means the message was not a
                    // reading and it is ignored.
                    final Weight weight = Weight.parse(
                            intent.getStringExtra("readMessage"), h);

                    if (weight != null) {

                        weight.setUserId(AppConfig.getCurrentUser().getUserId());

                        Weight w = AppData.Db.getWeight(0);

                        String msg = String.format(
                                getString(R.string.msg_hw_weight_one),
                                weight.getWeight());

                        if (w != null) {

                            // Positive means the new reading is lighter. For example, 72.0 before
                            // and 70.5 now gives 1.5 and the small-loss text, while 70.0 before
                            // and 76.0 now gives -6.0 and the large-gain text showing 6.0.
                            float weightLoss = w.getWeight() - weight.getWeight();

                            // 5以上
                            if (weightLoss > 5)
                                msg = String
                                        .format(getString(R.string.msg_hw_weight_big_minus),
                                                weightLoss);
                                // 大于0 小于5
                            else if (weightLoss > 0)
                                msg = String
                                        .format(getString(R.string.msg_hw_weight_minus),
                                                weightLoss);
                                // 等于
                            else if (weightLoss == 0)
                                msg = getString(R.string.msg_hw_weight_no_change);
                                // 小于-5
                            else if (weightLoss < -5)
                                msg = String.format(
                                        getString(R.string.msg_hw_weight_big_plus),
                                        weightLoss * -1);
                                // 大于-5 小于0
                            else if (weightLoss < 0)
                                msg = String.format(
                                        getString(R.string.msg_hw_weight_plus),
                                        weightLoss * -1);
                        }

                        progress.dismiss();

                        // Nothing is stored until the user presses the dialog's button; that
                        // callback saves the reading, refreshes the views and checks the goal.
                        confirm = UI.MsgBox.show(getActivity(), msg,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        confirm = null;

                                        AppData.Db.addWeight(weight);
                                        initData();
                                        checkIsGoalReach();
                                    }
                                }, null);
                    }
                }
            }
        }
    }

    /**
     * Opens the goal screen when AppConfig.isWeightLowerGoal is true for the task and the current
     * weight is at or below the goal, then marks the task in AppConfig. For example, start 80,
     * goal 70 and current 69.5 pass 10.5 as the amount lost.
     */
    private void checkIsGoalReach() {
        Weight weight = AppData.Db.getWeight(0);
        final TargetTask task = AppConfig.getCurrentUser().getWeightTask();

        if (weight != null && task != null) {

            if (AppConfig.isWeightLowerGoal(task.getTaskId())
                    && task.getGoalWeight() >= weight.getWeight()) {
                AppConfig.setWeightLowerGoal(task.getTaskId());

                UI.startWeightLowerGoal(getActivity(),
                        task.getStartWeight() - weight.getWeight());
            }
        }
    }

    /**
     * Empty; every view here uses its own listener, not this one.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDateChanged(List<Date> dates, int dateType) {
        datas_weight.clear();
        datas_fat.clear();
        datas_date.clear();
        this.dateType = dateType;
        // From here on, datas_date refers to the caller's list. The default branch of
        // loadDataRunnable appends to that list.
        datas_date = dates;
        barChart.clear();
        barChart.setDatasDate(getFormat(dates));
        barChart.invalidate();
        startDate = dates.get(0).getYyyyMMddDate();
        endDate = dates.get(dates.size() - 1).getYyyyMMddDate();
        // Removing before posting leaves at most one pending load, so fast date changes only load
        // the last range.
        handler.removeCallbacks(loadDataRunnable);
        handler.post(loadDataRunnable);
    }

    private Handler handler = new Handler();
    /**
     * Although loadDataRunnable is a Thread, it is only posted to a main-thread Handler, so run()
     * executes on the main thread. It is never started as a thread. Each branch adds one weight and
     * one fat value per date, which keeps the three lists the same length.
     */
    private Runnable loadDataRunnable = new Thread(new Runnable() {

        @Override
        public void run() {
            switch (dateType) {
                case 0:
                case 1:
                    for (int i = 0; i < datas_date.size(); i++) {
                        // Types 0 and 1 query by the single date, with no end date.
                        Weight w = AppData.Db.getWeightByDayAndDatetyep(
                                datas_date.get(i), null, dateType);
                        datas_weight.add(w.getWeight());
                        datas_fat.add(w.getBodyFat());
                    }
                    break;
                // Each bar covers date i at 00:00:00 up to 23:59:59 on the day before date i+1,
                // and the last bar covers only its own day. For example, dates on day 1 and day 8
                // give a first range of day 1 to day 7.
                case 2:
                    for (int i = 0; i < datas_date.size(); i++) {
                        Date startdate = Date.valueOf(datas_date.get(i)
                                .getYyyyMMdd_HHmmssDate());
                        startdate.setHour(0);
                        startdate.setMinute(0);
                        startdate.setSecond(0);
                        Date enddate = null;
                        if (i == datas_date.size() - 1) {
                            enddate = Date.valueOf(datas_date.get(i)
                                    .getYyyyMMdd_HHmmssDate());
                            enddate.setHour(23);
                            enddate.setMinute(59);
                            enddate.setSecond(59);
                        } else {
                            enddate = Date.valueOf(datas_date.get(i + 1)
                                    .getYyyyMMdd_HHmmssDate());
                            enddate.setHour(23);
                            enddate.setMinute(59);
                            enddate.setSecond(59);
                            enddate.addDay(-1);
                        }
                        Weight w = AppData.Db.getWeightByDayAndDatetyep(
                                startdate, enddate, dateType);
                        datas_weight.add(w.getWeight());
                        datas_fat.add(w.getBodyFat());
                    }
                    break;
                // Each bar covers date i from midnight to the last day of that date's month: the
                // day is set to 1, one month is added, then one day is subtracted. For example,
                // day 15 of a 30-day month ends on day 30 at 23:59:59.
                case 3:
                    for (int i = 0; i < datas_date.size(); i++) {
                        Date enddate = Date.valueOf(datas_date.get(i)
                                .getYyyyMMdd_HHmmssDate());
                        Date startdate = Date.valueOf(datas_date.get(i)
                                .getYyyyMMdd_HHmmssDate());
                        startdate.setHour(0);
                        startdate.setMinute(0);
                        startdate.setSecond(0);
                        enddate.setDay(1);
                        enddate.addMonth(1);
                        enddate.addDay(-1);
                        enddate.setHour(23);
                        enddate.setMinute(59);
                        enddate.setSecond(59);
                        Weight w = AppData.Db.getWeightByDayAndDatetyep(
                                startdate, enddate, dateType);
                        datas_weight.add(w.getWeight());
                        datas_fat.add(w.getBodyFat());
                    }
                    break;
                default:
                    // Here the bars are the raw records in the range, and each record's date is
                    // appended to datas_date.
                    List<Weight> list = AppData.Db.getWeightList(startDate,
                            endDate);
                    for (int i = 0; i < list.size(); i++) {
                        Weight w = list.get(i);
                        datas_weight.add(w.getWeight());
                        datas_fat.add(w.getBodyFat());
                        datas_date.add(Date.valueOf(w.getWeightDate()));
                    }
                    break;
            }
            // run() already executes on the main thread, so runOnUiThread runs this block at once,
            // before run() returns.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    barChart.setDatasWeight(datas_weight);
                    barChart.setDatasFat(datas_fat);
                    barChart.setDatasDate(getFormat(datas_date));
                    barChart.aminShow();
                    barChart.invalidate();
                }
            });
        }
    });

    /**
     * Labels depend on the current dateType field: type 0 shows the hour, type 3 shows year and
     * month, and every other type shows month and day. onDateChanged therefore sets dateType
     * before calling this method.
     */
    public List<String> getFormat(List<Date> dates) {
        List<String> liststr = new ArrayList<String>();
        for (int i = 0; i < dates.size(); i++) {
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
}
