/*
 * Adapter for the bound-device list: every row gets the band title, and a device with a non-empty
 * address shows its name and an unbind button, while one without shows the not-bound label.
 * Tapping unbind hands the row position to the listener given at construction.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import me.wellevex.shadow.Shadow.Device;

/**
 * 绑定中心 设备 列表集合 数据适配器
 */
public class BindCenterAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();

	private List<Device> mItems = new ArrayList<Device>();
	private LayoutInflater listContainer;
	private Context mContext;

	private int mResourceId;

	private OnUnbindListener mListener;

	/**
	 * The list is kept by reference, so the caller's changes show after notifyDataSetChanged;
	 * resource must hold the four row ids used in getView.
	 */
	public BindCenterAdapter(Context context, List<Device> data, int resource, OnUnbindListener listener) {
		mContext = context;
		listContainer = LayoutInflater.from(mContext);
		mResourceId = resource;
		mItems = data;
		mListener=listener;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Device getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView v;
		if (convertView == null) {
			convertView = listContainer.inflate(mResourceId, null);
			v = new ListItemView();
			v.type = (TextView) convertView.findViewById(R.id.tv_bind_center_listitem_title);
			v.device = (TextView) convertView.findViewById(R.id.tv_bind_center_listitem_device);
			v.unbind = (Button) convertView.findViewById(R.id.btn_bind_center_listitem_unbind);
			v.notbind = (TextView) convertView.findViewById(R.id.tv_bind_center_listitem_notbind);
			convertView.setTag(v);
		} else {
			v = (ListItemView) convertView.getTag();
		}
		final Device data = getItem(position);

		v.type.setText(R.string.bind_center_band);

		// A non-empty address is what marks the device as bound; the displayed text is its name.
		if (!StringUtils.isEmpty(data.getAddress())) {
			v.device.setText(data.getName());
			v.device.setVisibility(View.VISIBLE);
			v.unbind.setVisibility(View.VISIBLE);
			v.notbind.setVisibility(View.GONE);

			// The click listener is replaced on every bind so a recycled row reports its current
			// position; the listener must be non-null by the time the button is tapped.
			v.unbind.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onUnbind(position);
					}
				});
		} else {
			// Both branches set all three visibilities because a recycled row keeps whatever state
			// its last device left.
			v.device.setVisibility(View.GONE);
			v.unbind.setVisibility(View.GONE);
			v.notbind.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	static class ListItemView {
		TextView type;
		TextView device;
		Button unbind;
		TextView notbind;
	}

	public interface OnUnbindListener {
		public void onUnbind(int position);
	}
}
