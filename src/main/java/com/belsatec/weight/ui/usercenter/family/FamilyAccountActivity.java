/*
 * Shows the family accounts fetched by AppData.get_family_account in a swipe list, and lets the
 * user switch to one, delete one, add one or open the invite screen. getDatas fills the shared
 * items list that the adapter shows, and the switch and delete handlers index into that same list
 * by position. The activity registers with EventBus, so a Family UpdateUiEvent, such as the one
 * posted after an account is created, reloads the list after a short delay.
 */
package com.belsatec.weight.ui.usercenter.family;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.FamilyAccountAdapter;
import com.belsatec.weight.bus.UpdateUiEvent;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.FamilyAccount;
import com.belsatec.weight.model.result.Login;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 我的家庭账号
 */
public class FamilyAccountActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    private ImageView iv_add;

    private ImageView iv_back;

    private Button btn_invite;

    private LinearLayout ll_no;

    private SwipeListView listView;

    private FamilyAccountAdapter adapter;

    private List<FamilyAccount> items = new ArrayList<FamilyAccount>();

    /**
     * Shown while a switch request is in flight; it is not cancelable, so only the switch
     * callbacks close it.
     */
    private ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_account);

        initView();
        initData();

        EventBus.getDefault().register(this);

    }

    private void initView() {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.family_switch_loading));
        progress.setCancelable(false);

        iv_add = (ImageView) findViewById(R.id.iv_add);
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI.startAddFamilyAccount(FamilyAccountActivity.this);
            }
        });

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_invite = (Button) findViewById(R.id.btn_invite);
        btn_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FamilyAccountActivity.this, InviteFamilyAccountActivity.class));
            }
        });

        // 无数据
        ll_no=(LinearLayout) findViewById(R.id.ll_no);

        listView = (SwipeListView) findViewById(R.id.listview);
        // The adapter shares the items list, so changes to it appear after notifyDataSetChanged;
        // it is also given deleteClick for its rows.
        adapter = new FamilyAccountAdapter(this, items, R.layout.activity_family_account_listitem, deleteClick);
        listView.setAdapter(adapter);

        // Multiple-choice modal mode is set, but onCreateActionMode returns false, so no action
        // mode starts.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {

            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });

        // 事件监听
        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                final FamilyAccount account = items.get(position);
                UI.MsgBox.show(FamilyAccountActivity.this, "确定切换到" + account.getNickname() + "?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progress.show();
                        AppData.familySwitch(account.getUserId(), new retrofit.Callback<Result<Login>>() {
                            @Override
                            public void success(Result<Login> result, retrofit.client.Response response) {
                                if (result.isSuccess()) {
                                    UI.startHome(FamilyAccountActivity.this);
                                } else {
                                    UI.MsgBox.show(FamilyAccountActivity.this, result.getErrorMsg());
                                }
                                progress.dismiss();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                UI.MsgBox.show(FamilyAccountActivity.this, R.string.family_switch_fail);
                                progress.dismiss();
                            }
                        });
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        });
    }

    private void initData() {
        getDatas();
    }

    /**
     * Rebuilds items on each call, and a null body counts as empty and shows the no-data view. If
     * the stored family main user id is null, -1 or the current user's id, every account is
     * listed. Otherwise only the account matching that main id is kept, so a member sees just the
     * main account.
     */
    public void getDatas() {
        AppData.get_family_account(new retrofit.Callback<Result<List<FamilyAccount>>>() {
            @Override
            public void success(Result<List<FamilyAccount>> result, retrofit.client.Response response) {
                List<FamilyAccount> rootTemp = result.getBody();
                items.clear();

                //初始化数据
                if (rootTemp == null) {
                    rootTemp = new ArrayList<FamilyAccount>();
                }

                //如果查询列表为0，则显示无数据提示
                if (rootTemp.size() == 0) {
                    ll_no.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    Integer familyId=AppConfig.getFamilyMainUserId();
                    ll_no.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    //当此账号不是主账号时，只显示主账号
                    if(familyId==null||familyId==-1||familyId==AppConfig.getCurrentUser().getUserId()){
                        items.addAll(rootTemp);
                    }else{
                        for(FamilyAccount account:rootTemp){
                            // The loop stops at the first match, so at most one row is added; with
                            // no match the list is empty while the no-data view stays hidden.
                            if(familyId==account.getUserId()){
                                items.add(account);
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                UI.error(FamilyAccountActivity.this, error);
            }
        });
    }


    /**
     * Called by EventBus for each UpdateUiEvent; only the Family page triggers a reload, posted
     * 500 ms later on a Handler bound to the calling thread's looper.
     */
    public void onEvent(UpdateUiEvent event) {
        if (event.getPage() == UpdateUiEvent.Page.Family) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initData();
                }
            }, 500);

        }
    }

    /**
     * Deletes the row whose position is stored in the clicked view's tag. The user id is read
     * before the confirmation, and on success the row at that position is removed locally rather
     * than by reloading.
     */
    private View.OnClickListener deleteClick = new View.OnClickListener() {
        public void onClick(View v) {

            //点击item删除
            final int position = (Integer) v.getTag();
            final int id = items.get(position).getUserId();
            UI.MsgBox.show(FamilyAccountActivity.this, "是否删除此家庭账号？", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppData.family_account_delete(id, new Callback<Result<String>>() {
                        @Override
                        public void success(Result<String> result, Response response) {
                            if (result.isSuccess()) {
                                items.remove(position);
                                adapter.notifyDataSetChanged();
                            } else {
                                UI.makeToast(FamilyAccountActivity.this, result.getErrorMsg());
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            UI.error(FamilyAccountActivity.this, error);
                        }
                    });
                }
            }, null);
        }
    };
}
