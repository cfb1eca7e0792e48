/*
 * Lists the single bound device stored in AppConfig and lets the user unbind it. When nothing is
 * stored, an empty Device is shown, so the list always starts with exactly one row. Unbinding
 * clears the stored device, removes the row and posts a ShadowEvent with code 101 so other screens
 * can react.
 */
package com.belsatec.weight.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.BindCenterAdapter;
import com.belsatec.weight.bus.ShadowEvent;
import com.belsatec.weight.ui.base.BaseActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.wellevex.shadow.Shadow;

public class BindedDeviceActivity extends BaseActivity implements BindCenterAdapter.OnUnbindListener {
    private final String TAG = getClass().getSimpleName();

    private List<Shadow.Device> items = new ArrayList<Shadow.Device>();
    private BindCenterAdapter adapter;
    private ListView listView;

    private ImageView iv_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binded_device);
        initView();
        initData();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listview);
        adapter = new BindCenterAdapter(this, items, R.layout.activity_binded_device_listitem, this);
        listView.setAdapter(adapter);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        // The stored device is read twice here, once for the check and once to add it.
        if (AppConfig.getShadowDevice() != null) {
            items.add(AppConfig.getShadowDevice());
        } else {
            // A blank Device stands in the row when nothing is bound. The adapter decides how such
            // a row looks.
            items.add(new Shadow.Device());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUnbind(int position) {
        // Clears the stored device before the event is posted, so listeners that read AppConfig
        // already see no device.
        AppConfig.setShadowDevice(null);
        items.remove(position);
        adapter.notifyDataSetChanged();
        EventBus.getDefault().post(new ShadowEvent(101));
    }
}
