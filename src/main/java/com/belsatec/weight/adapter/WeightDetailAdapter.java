package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belsatec.weight.model.Weight;

import java.util.List;

/**
 * Adapts a list of Weight records for a list view: it reports the list size as its count and
 * returns the record at each position. The constructor also takes a click listener and keeps it in
 * mDeleteListener.
 */
public class WeightDetailAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;

	private List<Weight> mItems;

	private LayoutInflater listContainer;

	private int mResourceId;

	private View.OnClickListener mDeleteListener;

	public WeightDetailAdapter(Context context, List<Weight> data, int resource, View.OnClickListener listener) {
		mContext = context;
		listContainer = LayoutInflater.from(mContext);
		mResourceId = resource;
		mItems = data;
		mDeleteListener = listener;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Weight getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh copy of the constructor's layout resource and returns it as
		// is.
		return listContainer.inflate(mResourceId, null);
	}

	static class ListItemView {
		TextView time;
		TextView day;
		TextView month;
		TextView weight;
		TextView bmi;
		TextView fat;
		Button delete;
	}

}
