/*
 * Shows a list of body measurements from one weight record passed to the activity. initData reads
 * the record from the launching extra, adds its date to the title and maps its BMI to one of four
 * level strings. It then builds one map per measurement with a formatted title, a level and a
 * description. The maps go into a list that ModelDetailAdapter shares with the activity, so
 * filling the list and calling notifyDataSetChanged is enough to show the rows. The adapter
 * recycles row views through a ViewHolder and shows each map's title and description.
 */
package com.belsatec.weight.ui.main.weight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 体型检测
 */
public class BodyTypeDetailActivity extends BaseActivity {
	private final String TAG = this.getClass().getSimpleName();

	private ListView listview;
	private ModelDetailAdapter adapter;
	private ImageView iv_back;

	/**
	 * This same instance is handed to the adapter in initView, so rows added here reach the list
	 * view.
	 */
	private List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	private Weight weight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_body_type_detail);

		// initView must run first, because initData calls notifyDataSetChanged on the adapter
		// created there.
		initView();
		initData();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new ModelDetailAdapter(this, items);
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(adapter);
	}

	private void initData() {
		weight = getExtraObj1(Weight.class);
		this.setTitle(this.getTitle() + "(" + weight.getWeightDate() + ")");

		// BMI bands are: below 18.5 is level1, 18.5 up to 24 is level2, 24 up to 28 is level3, and
		// 28 and above is level4. A BMI of 22.3 passes only the second test. A value that fails
		// every comparison, such as NaN, leaves the level empty.
		String level = "";
		if (weight.getBmi() < 18.5) {
			level = getString(R.string.level1);
		}
		if (18.5 <= weight.getBmi() && weight.getBmi() < 24) {
			level = getString(R.string.level2);
		}
		if (24 <= weight.getBmi() && weight.getBmi() < 28) {
			level = getString(R.string.level3);
		}
		if (28 <= weight.getBmi()) {
			level = getString(R.string.level4);
		}

		HashMap<String, Object> weight_ = new HashMap<String, Object>();
		weight_.put("title",
				String.format(getString(R.string.title_weight),
						weight.getWeight()));
		// The BMI level is attached to the weight, BMI and body fat rows; the other five rows get
		// an empty level.
		weight_.put("level", level);
		weight_.put("desc", getString(R.string.desc_weight));

		HashMap<String, Object> bmi = new HashMap<String, Object>();
		bmi.put("title",
				String.format(getString(R.string.title_bmi), weight.getBmi()));
		bmi.put("level", level);
		bmi.put("desc", getString(R.string.desc_bmi));

		HashMap<String, Object> bodyfat = new HashMap<String, Object>();
		bodyfat.put("title",
				String.format(getString(R.string.title_fat),
						weight.getBodyFat()));
		bodyfat.put("level", level);
		bodyfat.put("desc", getString(R.string.desc_fat));

		HashMap<String, Object> water = new HashMap<String, Object>();
		// Only the water row carries an icon and a desc_show flag, which is set to false.
		water.put("icon", R.drawable.icn_detail_water_small);
		water.put("title",
				String.format(getString(R.string.title_water),
						weight.getBodyWater()));
		water.put("level", "");
		water.put("desc", getString(R.string.desc_water));
		water.put("desc_show", false);

		HashMap<String, Object> bone = new HashMap<String, Object>();
		bone.put("title",
				String.format(getString(R.string.title_bone), weight.getBone()));
		bone.put("level", "");
		bone.put("desc", getString(R.string.desc_bone));

		HashMap<String, Object> muscle = new HashMap<String, Object>();
		muscle.put("title",
				String.format(getString(R.string.title_muscle),
						weight.getMuscle()));
		muscle.put("level", "");
		muscle.put("desc", getString(R.string.desc_muscle));

		HashMap<String, Object> vfat = new HashMap<String, Object>();
		vfat.put("title",
				String.format(getString(R.string.title_vfat), weight.getVfat()));
		vfat.put("level", "");
		vfat.put("desc", getString(R.string.desc_vfat));

		HashMap<String, Object> hot = new HashMap<String, Object>();
		hot.put("title",
				String.format(getString(R.string.title_hot), weight.getHot()));
		hot.put("level", "");
		hot.put("desc", getString(R.string.desc_hot));

		// The order of these adds is the order of the rows on screen.
		items.add(weight_);
		items.add(bmi);
		items.add(bodyfat);
		items.add(water);
		items.add(bone);
		items.add(muscle);
		items.add(vfat);
		items.add(hot);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the list passed to its constructor as its own items instead of copying it, so the
	 * caller's later additions appear after notifyDataSetChanged.
	 */
	public static class ModelDetailAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

		static class ViewHolder {
			TextView type_title;
			TextView type_desc;
		}

		public ModelDetailAdapter(Context context,
				List<HashMap<String, Object>> data) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.items = data;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder v = null;
			// A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh row
			// is inflated and tagged.
			if (convertView != null) {
				v = (ViewHolder) convertView.getTag();
			}
			if (convertView == null || v == null) {
				convertView = inflater.inflate(
						R.layout.activity_body_type_detail_listitem, null);
				v = new ViewHolder();
				v.type_title = (TextView) convertView
						.findViewById(R.id.type_title);
				v.type_desc = (TextView) convertView
						.findViewById(R.id.type_desc);

				convertView.setTag(v);
			}

			HashMap<String, Object> data = items.get(position);
			// Every map needs title and desc keys, since a missing one gives null and toString
			// would then throw.
			v.type_title.setText(data.get("title").toString());
			v.type_desc.setText(data.get("desc").toString());

			return convertView;
		}
	}

}
