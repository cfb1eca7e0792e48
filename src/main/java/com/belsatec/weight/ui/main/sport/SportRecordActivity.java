/*
 * Shows the user's synced sport records from the local database for the past 100 days, along with
 * the step goal passed in by the launching screen. The adapter gets a shared delete listener.
 * Tapping delete asks for confirmation, calls the server with the record's id, and removes the row
 * only when the server reports success. When no positive step goal is passed, the screen shows a
 * label saying no goal plan is set and hides the step count.
 */
package com.belsatec.weight.ui.main.sport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.DailySportAdapter;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Sport;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SportRecordActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    private ListView listView;
    private DailySportAdapter adapter;
    private List<Sport> items = new ArrayList<Sport>();

    private ImageView iv_back;   // 返回
    private LinearLayout body_type_desc;   // 体型描述
    private TextView task_steps;   // 步数
    private TextView task_steps_label;  // 步数标签

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_record);
        initView();
        initData();
    }

    private void initView() {

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                finish();
            }
        });

        body_type_desc = (LinearLayout) findViewById(R.id.body_type_desc);
        task_steps = (TextView) findViewById(R.id.task_steps);
        task_steps_label = (TextView) findViewById(R.id.task_steps_label);
        listView = (ListView) findViewById(R.id.lv_daily_sport);
        adapter = new DailySportAdapter(SportRecordActivity.this, items, R.layout.activity_sport_record_listitem, deleteClick);
        listView.setAdapter(adapter);

    }

    private void initData() {

        // The local query only runs while the list is empty; with no result, the list stays empty
        // but the adapter is still notified.
        if (items.isEmpty()) {
            final Date today = new Date();
            final String endDate = today.getYyyyMMddDate();
            // endDate is read before addDay shifts today back 100 days, so the query covers from
            // 100 days ago up to today.
            final String startDate = today.addDay(-100).getYyyyMMddDate();
            final List<Sport> datas = AppData.Db.getSyncSportsRecord(startDate, endDate);
            if (datas != null) {
                items.clear();
                items.addAll(datas);
            }
            adapter.notifyDataSetChanged();
        }

        // 获取步数目标数据
        if (getExtraObj1(Integer.class) != null && getExtraObj1(Integer.class) > 0) {
            task_steps.setText(getExtraObj1(Integer.class) + "");
        } else {
            task_steps_label.setText("未设置目标计划");
            task_steps.setVisibility(View.GONE);
        }
    }

    // 删除监听
    private View.OnClickListener deleteClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The tapped view's tag must hold the row position as an Integer; any other tag makes
            // this cast throw.
            final int position = (Integer) v.getTag();
            // The position and id are read at tap time and captured for the dialog and network
            // callbacks.
            final int id = items.get(position).getId();
            UI.MsgBox.show(SportRecordActivity.this, "是否删除此体重数据？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    AppData.del_weight(id, new Callback<Result<String>>() {
                        @Override
                        public void success(final Result result, final Response response) {
                            if (result.isSuccess()) {
                                // Removes the row at the position captured when delete was tapped,
                                // and only after the server confirms the delete.
                                items.remove(position);
                                adapter.notifyDataSetChanged();
                            } else {
                                UI.makeToast(SportRecordActivity.this, R.string.msg_daily_weight_delete_fail);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            UI.error(SportRecordActivity.this, error);
                        }
                    });
                }
            }, null);
        }
    };

}
