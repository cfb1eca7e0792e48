/*
 * Hosts the app's main screen. Five fragment tabs are switched by radio buttons, and a sliding
 * side menu shows the user's nickname, photo, goal progress and unread message count. onCreate
 * builds the views, then initData fills the menu, may show update and uninstall prompts, downloads
 * data on first run and logs in to the chat service on a background thread. Each onResume
 * refetches user info after a second; a success redraws the menu and later re-downloads data, and
 * the finished download posts an UpdateUiEvent for the weight tab. EventBus events and a chat
 * broadcast receiver refresh the message count.
 */
package com.belsatec.weight.ui.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.makeramen.RoundedImageView;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.bus.EasyMobEvent;
import com.belsatec.weight.bus.JPushEvent;
import com.belsatec.weight.bus.ShadowEvent;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Version;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.notification.DietitianMsgNotifiaction;
import com.belsatec.weight.ui.base.BaseFragmentActivity;
import com.belsatec.weight.utils.StringUtils;
import com.belsatec.weight.utils.UI;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 主页
 *
 */
public class MainActivity extends BaseFragmentActivity {
    private final String TAG = this.getClass().getSimpleName();
    private FragmentTabHost tabhost;
    private RadioButton tab_weight;
    private RadioButton tab_sport;
    private RadioButton tab_goal;
    private RadioButton tab_friend;
    private RadioButton tab_community;

    private SlidingMenu menu;

    private TextView nickname;
    private Button btn_dietitian;
    private Button btn_family;
    private Button btn_msg;
    private Button btn_setting;
    private RoundedImageView my_profile;
    private ProgressBar task_progress;
    private TextView task_desc, msg_count;
    private ProgressDialog progress;
    private NewMessageBroadcastReceiver receiver;
    /**
     * This handler is created with the activity on the main thread, so userinfoRunnable and its
     * callbacks touch views there. onResume reuses this one handler so that it can cancel a
     * pending run.
     */
    Handler handler = new Handler();
    /**
     * Fetches the user's profile. On success it redraws the side menu and schedules syncData; an
     * unsuccessful result goes to UI.isCheckLoginInvalid. Network failures are ignored, so the
     * menu keeps its current contents.
     */
    private Runnable userinfoRunnable = new Runnable() {
        @Override
        public void run() {
            AppData.userinfo(new Callback<Result<User>>() {
                @Override
                public void success(Result<User> data, Response response) {
                    if (data.isSuccess()) {
                        setUserInfo();
                        syncData();
                    }else
                        UI.isCheckLoginInvalid(MainActivity.this, data);
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initView looks up the tab host and radio buttons, and
        // before the sliding menu is attached to the activity.
        setContentView(R.layout.activity_main);
        initView();
        initSlidingMenu();
        initData();


        // Registers this activity for the three onEvent handlers below.
        EventBus.getDefault().register(this);
        // Without BLE support only a toast is shown. With it, a disabled adapter brings up the
        // system enable prompt, started with startActivity, so no result comes back to
        // onActivityResult.
        if (!isSupportedBluetooth()) {
            UI.makeToast(this, R.string.msg_hw_bluetooth_not_supported);
        } else {
            if (!isEnabledBluetooth()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(intent);
            }
        }

    }


    private void initView() {

        tabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);

        tab_weight = (RadioButton) findViewById(R.id.tab_weight);
        tab_sport = (RadioButton) findViewById(R.id.tab_sport);
        tab_goal = (RadioButton) findViewById(R.id.tab_goal);
        tab_friend = (RadioButton) findViewById(R.id.tab_friend);
        tab_community = (RadioButton) findViewById(R.id.tab_community);


        // Tab fragments are placed in R.id.fl_main. The host's own tab strip is hidden because the
        // radio buttons below switch tabs instead.
        tabhost.setup(this, getSupportFragmentManager(), R.id.fl_main);
        tabhost.getTabWidget().setVisibility(View.GONE);
        //添加tab
        tabhost.addTab(tabhost.newTabSpec("Weight").setIndicator(null, getResources().getDrawable(R.drawable.icn_menu_weight)), HomeWeightInfoFragment.class, null);//体重
        tabhost.addTab(tabhost.newTabSpec("Sport").setIndicator(null, getResources().getDrawable(R.drawable.icn_menu_sport)), HomeSportInfoFragment.class, null);//运动
        tabhost.addTab(tabhost.newTabSpec("Goal").setIndicator(null, getResources().getDrawable(R.drawable.icn_menu_goal)), MainGoalFragment.class, null);//目标
        tabhost.addTab(tabhost.newTabSpec("Friend").setIndicator(null, getResources().getDrawable(R.drawable.icn_menu_friend)), MainFriendFragment.class, null);//朋友圈
        tabhost.addTab(tabhost.newTabSpec("Community").setIndicator(null, getResources().getDrawable(R.drawable.icn_menu_community)), MainCommunityFragment.class, null);//社区


        // Each button selects its tab by the tag given in addTab, so a renamed tag must change in
        // both places; an unknown tag leaves the current tab unchanged.
        tab_weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabhost.setCurrentTabByTag("Weight");
            }
        });

        tab_sport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabhost.setCurrentTabByTag("Sport");
            }
        });
        tab_goal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the goal tab logs an analytics event before it switches.
                MobclickAgent.onEvent(MainActivity.this, "target_tab");
                tabhost.setCurrentTabByTag("Goal");
            }
        });
        tab_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabhost.setCurrentTabByTag("Friend");
            }
        });
        tab_community.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabhost.setCurrentTabByTag("Community");
            }
        });

        // Built once and used by initData's first-run download. It is not cancelable, so the user
        // waits until that request succeeds or fails.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.first_downloading));
        progress.setCancelable(false);

        // Builds the broadcast action from the EASEMOB_APPKEY manifest meta-data, with each '#'
        // turned into '.'; for example, a key "org#app" gives "easemob.newmsg.org.app". If the
        // package lookup throws, the receiver object is created but not registered.
        if (this.receiver == null) {
            this.receiver = new NewMessageBroadcastReceiver();
            try {
                ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String easymodAppkey = appInfo.metaData.getString("EASEMOB_APPKEY");

                IntentFilter intentFilter = new IntentFilter("easemob.newmsg." + easymodAppkey.replace("#", "."));
                // Priority 4 places this receiver among others for the same ordered broadcast;
                // receivers with higher values run first.
                intentFilter.setPriority(4);
                registerReceiver(receiver, intentFilter);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


        }
    }

    private void initSlidingMenu() {

        // Margin touch mode opens the menu only when the user swipes from the screen edge. While
        // the menu is open, 200 pixels of the content stay visible.
        menu = new SlidingMenu(this);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidth(30);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffset(200);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // The menu layout must be set before the findViewById calls below, because they search the
        // menu's views.
        menu.setMenu(R.layout.fragment_sliding_menu);

        nickname = (TextView) menu.findViewById(R.id.nickname);
        btn_dietitian = (Button) menu.findViewById(R.id.btn_dietitian);
        btn_family = (Button) menu.findViewById(R.id.btn_family);
        btn_msg = (Button) menu.findViewById(R.id.btn_msg);
        btn_setting = (Button) menu.findViewById(R.id.btn_setting);
        my_profile = (RoundedImageView) menu.findViewById(R.id.my_profile);
        task_progress = (ProgressBar) menu.findViewById(R.id.task_progress);
        task_desc = (TextView) menu.findViewById(R.id.task_desc);
        msg_count = (TextView) menu.findViewById(R.id.msg_count);


        my_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UI.startSpace(MainActivity.this, AppConfig.getCurrentUser());
            }
        });

        btn_dietitian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                UI.startNutritionist(MainActivity.this);
                // Closes the menu on a later pass of the main loop, after the nutritionist screen
                // has been started, and without animation.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        menu.toggle(false);
                    }
                });
            }
        });

        btn_family.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UI.startFamilyAccount(MainActivity.this);
            }
        });

        btn_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UI.startMessage(MainActivity.this);
            }
        });

        btn_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UI.startSetting(MainActivity.this);
            }
        });

    }

    /**
     * Reads the cached user from AppConfig, not the network. Called at start, after each
     * successful userinfo fetch, and on Task updates.
     */
    private void setUserInfo() {

        User currentUser = AppConfig.getCurrentUser();
        nickname.setText(currentUser.getNickname());

        // With no task, the bar is empty and the text says no plan is set. Status 3 gives an empty
        // bar and the "ended" text. Otherwise the text shows the rounded goal weight and the cycle
        // count; for example, a goal of 68.6 with 4 cycles gives "69kg/4周期".
        if (currentUser.getWeightTask() == null) {
            task_progress.setProgress(0);
            task_desc.setText("未设置目标计划");
        } else {
            if (currentUser.getWeightTask().getStatus() == 3) {
                task_progress.setProgress(0);
                task_desc.setText("目标计划已结束");
            } else {
                int cycles = currentUser.getWeightTask().getTaskCycles();

                task_desc.setText(String.format("%dkg/%d周期", Math.round(currentUser.getWeightTask().getGoalWeight()), cycles));
                //计算进度条
                Weight last_weight = AppData.Db.getWeight(0);
                // Progress is the share of the planned loss achieved so far. A start of 80, a goal
                // of 70 and a weight of 75 give a loss of 5 and 100 * 5 / 10 = 50. A weight above
                // the start counts as zero loss. With no weight record, the bar keeps its previous
                // value.
                if (last_weight != null) {
                    float lost_weight = currentUser.getWeightTask().getStartWeight() - last_weight.getWeight();
                    if (lost_weight < 0) lost_weight = 0;
                    int progress = (int) (100 * (lost_weight / (currentUser.getWeightTask().getStartWeight() - currentUser.getWeightTask().getGoalWeight())));
                    task_progress.setProgress(progress);
                }

            }
        }
        UI.displayFaceImage(my_profile, currentUser.getPhoto());

    }

    /**
     * Runs once from onCreate after initView and initSlidingMenu, because setUserInfo and
     * setMsgCount write into the side menu's views.
     */
    private void initData() {

        setUserInfo();

        setMsgCount();

        //检测版本
        final Version ver = AppConfig.getUpdater();
        // Shown only when AppConfig holds a version marked new. A forced update makes the dialog
        // non-cancelable, with only the update button. Otherwise a cancel button that just closes
        // the dialog is added. Update opens the version URL with an ACTION_VIEW intent.
        if (ver != null && ver.isNewVersion()) {
            DialogInterface.OnClickListener download = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(ver.getUrl());
                    intent.setData(content_url);
                    startActivity(intent);
                }
            };


            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(getString(R.string.new_version));
            b.setMessage(ver.getContent());
            b.setPositiveButton(R.string.update, download);
            if (ver == null || ver.isForce()) {
                b.setCancelable(false);

            } else {
                b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

            }
            final AlertDialog d = b.create();
            d.show();
        }


        //卸载旧版智能体重
        if (isAvilible(this, "com.chamobile.iweight")) {

            // Offers to remove the package checked above by sending ACTION_DELETE with a package:
            // URI. Null is passed as the other listener.
            UI.MsgBox.show(MainActivity.this, getString(R.string.uninstall_confirm), getString(R.string.uninstall), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("package:com.chamobile.iweight");
                    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                    startActivity(intent);
                }
            }, null);

        }

        //判断是否第一次启动
        if (AppConfig.getDownloaded() == null) {
            // A null download marker means first start. The blocking progress dialog stays up
            // until the callback dismisses it on success or failure; success also asks the weight
            // tab to refresh.
            progress.show();
            AppData.download_data(new Callback<Result>() {
                @Override
                public void success(Result data, Response response) {
                    progress.dismiss();
                    updateWeightTab();
                }

                @Override
                public void failure(RetrofitError error) {
                    progress.dismiss();
                    UI.error(MainActivity.this, error);
                }
            });
        }

        //登陆
        setJpushAndLoginEasyMob();

    }

    private void setJpushAndLoginEasyMob() {
        // Runs on a new background thread 1.5 s after start, so the MD5 hashing and chat login
        // stay off the main thread. The thread ends once the login is sent.
        final HandlerThread handlerThread = new HandlerThread("handler_thread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sets the push alias before building the chat credentials. The username is
                    // MD5-hashed. The password is the MD5 of the MD5 of the stored plain password,
                    // or, when none is stored, the MD5 of the stored MD5 password; with neither,
                    // it stays empty.
                    User currentUser = AppConfig.getCurrentUser();
                    AppConfig.setJPushAlias(false);

                    String emUsername = StringUtils.getMd5Hash(currentUser.getUsername());
                    //login
                    String emPassword = "";
                    if (!StringUtils.isEmpty(currentUser.getPassword())) {
                        //双重加密
                        emPassword = StringUtils.getMd5Hash(StringUtils.getMd5Hash(currentUser.getPassword()));
                    } else if (!StringUtils.isEmpty(AppConfig.getMd5Password())) {
                        emPassword = StringUtils.getMd5Hash(AppConfig.getMd5Password());
                    }

                    // Login results are only logged; nothing on screen changes.
                    EMChatManager.getInstance().login(emUsername, emPassword, new EMCallBack() {
                        @Override
                        public void onError(int code, String message) {
                            Log.e("easymob", "登陆失败");
                        }

                        @Override
                        public void onProgress(int progress, String status) {

                        }

                        @Override
                        public void onSuccess() {
                            Log.e("easymob", "登陆成功");
                        }
                    });
                } catch (Exception ex) {
                    // Any exception, such as one from a missing current user, is only printed.
                    // quit still runs afterwards, so the thread ends either way.
                    ex.printStackTrace();
                }
                handlerThread.quit();
            }
        }, 1500);

    }

    //设置消息统计
    private void setMsgCount() {
        // Adds the unread push messages in the local database to the chat SDK's unread count; for
        // example, 3 and 2 show "5", and a total of 0 hides the badge. If the chat SDK throws, its
        // count is taken as 0.
        if (msg_count != null) {

            int jpush_msg_count = AppData.Db.getPushMsgCount(null);
            int easymob_msg_count = 0;
            try {
                easymob_msg_count = EMChatManager.getInstance().getUnreadMsgsCount();
            } catch (Exception ex) {

            }

            msg_count.setText(String.valueOf(jpush_msg_count + easymob_msg_count));
            if (jpush_msg_count + easymob_msg_count == 0)
                msg_count.setVisibility(View.GONE);
            else
                msg_count.setVisibility(View.VISIBLE);

        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A successful request 255 posts ShadowEvent(99) to refresh the current data. A non-OK
        // result for 254 or 255 shows the Bluetooth warning toast. Other request codes are
        // ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 255) {
                //刷新当前数据
                EventBus.getDefault().post(new ShadowEvent(99));
            }

        } else {
            if (requestCode == 254 || requestCode == 255) {
                UI.makeToast(MainActivity.this, R.string.msg_hw_bluetooth_warning);
            }
        }

    }

    /**
     * 判断某个软件是否已安装
     *
     * @param context     上下文对象
     * @param packageName 要判断的apk的包名
     * @return
     */
    private boolean isAvilible(Context context, String packageName) {
        // 获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        // Scans every installed package in turn, comparing names case-insensitively, and returns
        // true on the first match.
        for (int i = 0; i < pinfo.size(); i++) {
            String pn = pinfo.get(i).packageName;
            if (pn.equalsIgnoreCase(packageName))
                return true;
        }
        return false;
    }

    // 蓝牙
    public boolean isSupportedBluetooth() {
        // True only when the device reports the BLE feature and the manager returns an adapter.
        BluetoothManager bm = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bm.getAdapter();
        boolean retValue = true;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            retValue = false;
        else if (mBluetoothAdapter == null)
            retValue = false;
        return retValue;
    }

    public boolean isEnabledBluetooth() {
        BluetoothManager bm = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bm.getAdapter();
        // Runs the same checks as isSupportedBluetooth, then reports whether the adapter is
        // currently on.
        boolean retValue = true;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            retValue = false;
        else if (mBluetoothAdapter == null)
            retValue = false;
        else {
            retValue = mBluetoothAdapter.isEnabled();
        }
        return retValue;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Removing any pending run first means that several quick resumes leave at most one
            // fetch, which runs one second after the latest resume.
            handler.removeCallbacks(userinfoRunnable);
            handler.postDelayed(userinfoRunnable, 1000);
        } catch (Exception ex) {
        }
    }

    //同步数据
    private void syncData() {
        // Waits two seconds, then downloads again only when an earlier download is recorded;
        // initData handles the first-run case. Success refreshes the weight tab, and failure is
        // reported through UI.error.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.getDownloaded() != null) {

                    AppData.download_data(new Callback<Result>() {
                        @Override
                        public void success(Result data, Response response) {

                            updateWeightTab();

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            UI.error(MainActivity.this, error);
                        }
                    });

                }
            }
        }, 2000);
    }

    //更新体重界面
    private void updateWeightTab() {
        // Posts the weight tab's UpdateUiEvent half a second later instead of at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new UpdateUiEvent(UpdateUiEvent.Page.Weight));
            }
        }, 500);

    }

    //刷新数据
    public void onEvent(UpdateUiEvent event) {

        // A Profile update rewrites only the nickname. A Task update redraws the whole menu
        // section, including the goal text and progress. Other pages, including Weight, which this
        // activity posts itself, are ignored here.
        if (event.getPage() == UpdateUiEvent.Page.Profile) {
            User currentUser = AppConfig.getCurrentUser();
            nickname.setText(currentUser.getNickname());
        }
        if (event.getPage() == UpdateUiEvent.Page.Task) {
            setUserInfo();
        }
    }

    //jpush
    public void onEvent(JPushEvent event) {
        // Push and chat events both just recount the badge.
        setMsgCount();
    }

    //easymob
    public void onEvent(EasyMobEvent event) {
        setMsgCount();
    }


    /**
     * 消息广播接收者
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each new chat message broadcast updates the badge through the EasyMobEvent handler
            // above and shows a notification built from the intent's extras.
            EventBus.getDefault().post(new EasyMobEvent());
            DietitianMsgNotifiaction.showNotification(context, intent.getExtras());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The message receiver registered in initView goes with the screen.
        unregisterReceiver(receiver);
    }

    /**
     * Set by the first back press and cleared by a 2-second timer. Only a second press while it is
     * set finishes the activity; a single press just shows the exit warning toast.
     */
    private boolean isExit = false;

    @Override
    public void onBackPressed() {

        if (!isExit) {
            isExit = true;
            UI.makeToast(MainActivity.this, R.string.app_exit_warning);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            finish();
        }
    }


}
