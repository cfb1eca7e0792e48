/*
 * Lists every stored weight record, newest first, under a body type text for the latest record,
 * and lets the user delete records. initData fills the header from the latest weight and the
 * current user's sex. It then loads all Weight rows from the local database into the list that
 * DailyWeightAdapter shows, and wires the info icon to open the body type detail for the first
 * row. Delete clicks coming from the adapter ask for confirmation, call the server with the record
 * id and, on success, remove the row from the list.
 */
package com.belsatec.weight.ui.main.weight;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.R;
import com.belsatec.weight.adapter.DailyWeightAdapter;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.ui.base.BaseActivity;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 体型检测
 */
public class WeightDetailActivity extends BaseActivity {
	private final String TAG = this.getClass().getSimpleName();

	ImageView iv_back;
	ImageView iv_info;
	private ListView listView;
	private DailyWeightAdapter adapter;

	/**
	 * Shared with the adapter built in initView, so removing from it and calling
	 * notifyDataSetChanged updates the list on screen.
	 */
	private List<Weight> items = new ArrayList<Weight>();

	private TextView body_type;
	private TextView body_type_desc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weight_detail);

		initView();
		initData();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_info = (ImageView) findViewById(R.id.iv_info);

		body_type = (TextView) findViewById(R.id.body_type);
		body_type_desc = (TextView) findViewById(R.id.body_type_desc);

		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.listview);
		adapter = new DailyWeightAdapter(this, items,
				R.layout.activity_weight_detail_listitem, deleteClick);
		listView.setAdapter(adapter);

	}

	private void initData() {
		Weight weight = AppData.Db.getWeight(0);
		// 尚无体重记录时不显示体型
		if (weight != null) {
			body_type.setText(weight.getModelTextId(AppConfig.getCurrentUser()
					.getSex()));
			body_type_desc.setText(weight.getModelDescId(AppConfig
					.getCurrentUser().getSex()));
		}

		if (items.isEmpty()) {
			// Rows are ordered by timestamp descending, so index 0 is the newest record; that is
			// the one the info icon opens.
			List<Weight> datas = new Select().from(Weight.class)
					.orderBy("timestamp DESC").execute();
			if (datas != null) {
				items.clear();
				items.addAll(datas);
			}
			adapter.notifyDataSetChanged();

			iv_info.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The size is checked at click time, so a list emptied by deletes shows the
					// no-weight message instead of opening details.
					if (items.size() == 0) {
						UI.makeToast(WeightDetailActivity.this, R.string.hwi_model_no_weight);
					} else {
						UI.startBodyTypeDetail(WeightDetailActivity.this, items.get(0));
					}
				}
			});

		}
	}

	private View.OnClickListener deleteClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 列表项位置由适配器存放在视图 id 中
			final int position = v.getId();
			// The id and position are read when delete is tapped, and the dialog and server
			// callback use these captured values.
			final int id = items.get(position).getId();
			UI.MsgBox.show(WeightDetailActivity.this, "是否删除此体重数据？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppData.del_weight(id, new Callback<Result<String>>() {
								@Override
								public void success(Result<String> result, Response response) {
									if (result.isSuccess()) {
										// The row leaves the list only after the server reports
										// success; a failed result or a network error leaves it in
										// place.
										items.remove(position);
										adapter.notifyDataSetChanged();
									} else {
										UI.makeToast(WeightDetailActivity.this, R.string.msg_daily_weight_delete_fail);
									}
								}

								@Override
								public void failure(RetrofitError retrofitError) {
									UI.error(WeightDetailActivity.this, retrofitError);
								}
							});
						}
					}, null);
		}
	};
}
