/*
 * A compound view for choosing a day, week, month or season period and stepping backward or
 * forward through it. It shows a label for the period and gives the period's dates to a listener.
 * The chosen mode lives as an Integer tag on the radio group, and chooseDate is the anchor.
 * getStartDate and getEndDate derive the period bounds from these two, initData formats the label,
 * and getDates builds the sample dates. A mode switch, prev or next updates the anchor, passes
 * getDates() and the mode to the listener, then calls initData; next refuses any step that would
 * land after today.
 */
package me.wellevex.androidcharts;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.utils.UI;

import java.util.ArrayList;
import java.util.List;

public class WeightChartView extends LinearLayout {
	private final String TAG = getClass().getSimpleName();
	
	private Context context;
	private OnDateChooseListener listener;

	/**
	 * Its tag holds the selected mode as an Integer: 0 day, 1 week, 2 month, 3 season. Every other
	 * method casts the mode from this tag, so it must be set before initData runs.
	 */
	private RadioGroup date_type;
	private RadioButton week, month, season, day;
	private TextView date;
	private Button prev, next;

	/**
	 * Anchor of the shown period, null until initData first sets it to today. Day and week periods
	 * end on it; month and season periods are taken from its month.
	 */
	private Date chooseDate = null;

	public WeightChartView(Context context) {
		this(context, null);
	}
	
	public WeightChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this view lets initView find the children with findViewById. initView
		// must run before initData, because initData reads the tag that initView sets.
		inflater.inflate(R.layout.view_weight_chart, this);
		this.context = context;
		initView();
		initData();
	}

	private void initView() {
		date_type = (RadioGroup) findViewById(R.id.date_type);
		week = (RadioButton) findViewById(R.id.week);
		month = (RadioButton) findViewById(R.id.month);
		season = (RadioButton) findViewById(R.id.season);
		day = (RadioButton) findViewById(R.id.day);
		date = (TextView) findViewById(R.id.date);
		prev = (Button) findViewById(R.id.prev);
		next = (Button) findViewById(R.id.next);

		// Day mode is the starting state; the tag must exist before initData casts it.
		date_type.setTag(0);

		prev.setOnClickListener(prevClick);
		next.setOnClickListener(nextClick);

		date_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each mode switch resets the anchor to today: day and week use today's full date,
				// month and season a year-month string.
				switch (checkedId) {
				case R.id.day:
					date_type.setTag(0);
					chooseDate = Date.valueOf(new Date().getYyyyMMddDate());
					break;
				case R.id.week:
					date_type.setTag(1);
					chooseDate = Date.valueOf(new Date().getYyyyMMddDate());
					break;
				case R.id.month:
					date_type.setTag(2);
					chooseDate = Date.valueOf(new Date().getYyyyMMDate());
					break;
				case R.id.season:
					date_type.setTag(3);
					chooseDate = Date.valueOf(new Date().getYyyyMMDate());
					break;
				default:
					break;
				}

				// The listener gets the new dates before the label is refreshed; both read the tag
				// and the anchor set just above.
				if (listener != null)
					listener.onDateChanged(getDates(), (Integer) date_type.getTag());

				initData();
			}
		});
	}

	private void initData() {
		if (chooseDate == null) {
			chooseDate = Date.valueOf(new Date().getYyyyMMddDate());
		}
		int dateType = (Integer) date_type.getTag();
		Date startDate = getStartDate();
		Date endDate = getEndDate();

		String choose_date = "";

		// Week shows start and end as month/day, month shows the year and month of the end date,
		// and season shows the start and end year-month.
		switch (dateType) {
		case 0:
			choose_date = String.format("%s", startDate.getYyyyMMddDate());
			break;
		case 1:
			choose_date = String.format("%s - %s", String.format("%02d月%02d日", startDate.getMonth(), startDate.getDay()), 
					String.format("%02d月%02d日", endDate.getMonth(), endDate.getDay()));
			break;
		case 2:
			choose_date = String.format("%04d年%02d月", endDate.getYear(), endDate.getMonth());
			break;
		case 3:
			choose_date = String.format("%s - %s", String.format("%04d年%02d月", startDate.getYear(), startDate.getMonth()), 
					String.format("%04d年%02d月", endDate.getYear(), endDate.getMonth()));
			break;
		default:
			break;
		}

		date.setText(choose_date);
	}

	/**
	 * Get items of date
	 * 
	 * @return datas
	 */
	public List<Date> getDates() {
		List<Date> dates = new ArrayList<Date>();

		Date startDt = Date.valueOf(getStartDate().getYyyyMMddDate());
		Date endDt = Date.valueOf(getEndDate().getYyyyMMddDate());
		int dateType = (Integer) date_type.getTag();
		// Week (1) has no case of its own and uses the default branch, one entry per day over its
		// seven days.
		switch (dateType) {
		case 0:
			// Day mode yields 24 copies of the day, hours 0 to 23.
			for (int i = 0; i < 24; i++) {
				Date date = Date.valueOf(startDt.getYyyyMMddDate());
				date.setHour(i);
				dates.add(date);
			}
			break;
		case 2:
			// looking for startDt..endDt
			int i = 0;
			Date date;
			// Hops 4 days at a time from day 1 and ends on the month's last day. For a 30-day
			// month, offsets 0 to 28 give days 1, 5, ..., 29; offset 32 passes the end, so day 30
			// is added and the loop stops, 9 entries in all.
			while (true) {
				date = Date.valueOf(getStartDate().getYyyyMMddDate()).addDay(
						i++ * 4);
				if (date.compareDay(endDt) < 0) {
					dates.add(Date.valueOf(date.getYyyyMMddDate()));
				} else {
					if (date.compareDay(endDt) > 0) {
						dates.add(endDt);
					} else {
						dates.add(Date.valueOf(date.getYyyyMMddDate()));
					}
					break;
				}
			}

			break;
		case 3:
			// Season yields one entry per month, starting from day 1 of its earliest month.
			for (int m = 0; m < 3; m++) {
				dates.add(Date.valueOf(startDt.getYyyyMMddDate()));
				startDt.addMonth(1);
			}
			break;
		default:
			// The do-while adds the start date even if it already lies after the end.
			do {
				dates.add(Date.valueOf(startDt.getYyyyMMddDate()));
				startDt.addDay(1);
			} while (startDt.compareDay(endDt) <= 0);
			break;
		}

		return dates;
	}

	/**
	 * Moves the anchor back one period with no lower limit, then notifies the listener and
	 * relabels.
	 */
	private View.OnClickListener prevClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int dateType = (Integer) date_type.getTag();
			switch (dateType) {
			case 0:
				chooseDate.addDay(-1);
				break;
			case 1:
				chooseDate.addDay(-7);
				break;
			case 2:
				chooseDate.addMonth(-1);
				break;
			case 3:
				chooseDate.addMonth(-3);
				break;
			}
			
			if (listener != null)
				listener.onDateChanged(getDates(), dateType);
			
			initData();
		}
	};

	private View.OnClickListener nextClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int dateType = (Integer) date_type.getTag();

			// The step is tried on tempDate first and applied to chooseDate only after the check,
			// so a refused step leaves the anchor where it was.
			Date tempDate = Date.valueOf(chooseDate.getYyyyMMddDate());
			switch (dateType) {
			case 0:
				tempDate.addDay(1);
				break;
			case 1:
				tempDate.addDay(7);
				break;
			case 2:
				tempDate.addMonth(1);
				break;
			case 3:
				tempDate.addMonth(3);
				break;
			}
			// A step landing after today is refused with a toast; the cast expects the view's
			// context to be an Activity.
			if (tempDate.compareDay(Date.valueOf(new Date().getYyyyMMddDate())) > 0) {
				UI.makeToast((Activity)context, "不能选择今天以后的日期");
				return;
			}

			switch (dateType) {
			case 0:
				chooseDate.addDay(1);
				break;
			case 1:
				chooseDate.addDay(7);
				break;
			case 2:
				chooseDate.addMonth(1);
				break;
			case 3:
				chooseDate.addMonth(3);
				break;
			}
			
			if (listener != null)
				listener.onDateChanged(getDates(), dateType);
			
			initData();
		}
	};

	/**
	 * Week starts six days before the anchor, so it covers the 7 days ending on it. Month starts
	 * on day 1. Season starts on day 1 two months back, so an anchor in month 5 covers months 3 to
	 * 5.
	 */
	private Date getStartDate() {
		Date startDate = Date.valueOf(chooseDate.getYyyyMMddDate());

		int dateType = (Integer) date_type.getTag();
		switch (dateType) {
		case 1:
			startDate.addDay(-6);
			break;
		case 2:
			startDate.setDay(1);
			break;
		case 3:
			startDate.setDay(1);
			startDate.addMonth(-2);
			break;
		}

		return startDate;
	}

	/**
	 * Month ends on its last day: day 1, plus a month, minus a day. Season ends on day 1 of the
	 * anchor's month, its third month. Day and week end on the anchor itself.
	 */
	private Date getEndDate() {
		Date endDate = Date.valueOf(chooseDate.getYyyyMMddDate());

		int dateType = (Integer) date_type.getTag();
		switch (dateType) {
		case 2:
			endDate.setDay(1);
			endDate.addMonth(1);
			endDate.addDay(-1);
			break;
		case 3:
			endDate.setDay(1);
			break;
		}

		return endDate;
	}

	public void setOnDateChooseListener(OnDateChooseListener listener) {
		this.listener = listener;
	}
	
	public void setEnableSeason(boolean enable) {
		// GONE takes the season button out of the layout, not just out of sight.
		season.setVisibility(enable?View.VISIBLE:View.GONE);
	}

	public interface OnDateChooseListener {
		public void onDateChanged(List<Date> dates, int dateType);
	}
}
