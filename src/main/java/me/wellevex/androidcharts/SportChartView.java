/*
 * Provides a period picker with day, week, month and three-month modes, a label showing the chosen
 * span, and previous and next buttons. The mode is stored as an Integer tag (0 to 3) on the
 * RadioGroup, and the anchor date is stored in chooseDate. getStartDate and getEndDate derive the
 * span from both; getDates expands it into the dates passed to OnDateChooseListener, and initData
 * writes the label. Each accepted mode change or step calls the listener, if one is set, before
 * refreshing the label.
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

/**日期选择器*/
public class SportChartView extends LinearLayout{
	private final String TAG = getClass().getSimpleName();
	private RadioGroup date_type;
	private RadioButton day,week, month, season;
	private Button prev, next;
	private TextView  date;
	/**
	 * Cast to Activity when nextClick shows its toast, so the view must be created with an
	 * Activity context.
	 */
	private Context context;
	private OnDateChooseListener listener;
	/**
	 * The date the span is built around. It stays null until initData sets it to today, and the
	 * prev and next listeners then change it in place.
	 */
	private Date chooseDate = null;
	
	/**
	 * Inflates the same layout as the view made from XML.
	 */
	public SportChartView(Context context) {
		this(context, null);
	}
	
	public SportChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_sport_chart, this);
		this.context = context;
		initView();
		initData();
	}

	private void initView(){
		date_type = (RadioGroup)findViewById(R.id.date_type);
		week = (RadioButton)findViewById(R.id.week);
		month = (RadioButton)findViewById(R.id.month);
		season = (RadioButton)findViewById(R.id.season);
		day = (RadioButton)findViewById(R.id.day);
		date = (TextView)findViewById(R.id.date);
		prev = (Button)findViewById(R.id.prev);
		next = (Button)findViewById(R.id.next);
		
		// Starts in day mode. Every read of the tag casts it to Integer, so it must be set before
		// initData runs in the constructor.
		date_type.setTag(0);
		prev.setOnClickListener(prevClick);
		next.setOnClickListener(nextClick);
		date_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching mode resets the anchor to today; month and three-month modes parse it
				// from the current year-month string only.
				switch (checkedId){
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
				}
				if(listener != null){
					listener.onDateChanged(getDates(), (Integer)date_type.getTag());
				}
				initData();
			}
		});
	}

	private void initData(){
		if(chooseDate == null){
			chooseDate = Date.valueOf(new Date().getYyyyMMddDate());
		}
		int date_typetag = (Integer)date_type.getTag();
		Date startDate = getStartDate();
		Date endDate = getEndDate();
		String choose_date = "";
		// The label shows the date in day mode, a month-day range in week mode, the year and month
		// in month mode, and the first and last month in three-month mode.
		switch(date_typetag){
		case 0 :	// 日
			choose_date = String.format("%s", startDate.getYyyyMMddDate());
			break;
		case 1 :	// 周
			choose_date = String.format("%s - %s", 
					String.format("%02d月%02d日", startDate.getMonth(), startDate.getDay()),
					String.format("%02d月%02d日", endDate.getMonth(), endDate.getDay()));
			break;
		case 2 :
			choose_date = String.format("%04d年%02d月", endDate.getYear(), endDate.getMonth());
			break;
		case 3 :
			choose_date = String.format("%s - %s",
					String.format("%04d年%02d月", startDate.getYear(), startDate.getMonth()),
					String.format("%04d年%02d月", endDate.getYear(), endDate.getMonth()));
			break;
		}
		date.setText(choose_date);
	}
	
	/**获取当前分析图中的日期跨度值*/
	public List<Date> getDates(){
		List<Date> dates = new ArrayList<Date>();
		// Copies, so the addDay and addMonth calls below change neither chooseDate nor the results
		// of later calls.
		Date startDt = Date.valueOf(getStartDate().getYyyyMMddDate());
		Date endDt = Date.valueOf(getEndDate().getYyyyMMddDate());
		// Day mode gives 24 copies of the start date with hours 0 to 23. Week mode falls to the
		// default branch and gives every day from start to end inclusive, seven in all.
		switch((Integer)date_type.getTag()){
		case 0:
			for (int i = 0; i < 24; i++) {
				Date date = Date.valueOf(startDt.getYyyyMMddDate());
				date.setHour(i);
				dates.add(date);
			}
			break;
		default:
			do{
				dates.add(Date.valueOf(startDt.getYyyyMMddDate()));
				startDt.addDay(1);
			}while(startDt.compareDay(endDt) <= 0);
			break;
		case 2: {
			Date date = null;
			int i = 0;
			// Month mode takes every fourth day from the 1st while it is before the last day. A
			// 30-day month gives the 1st, 5th, ..., 29th here, and the step after the loop adds
			// the 30th.
			while(true) {
				date = Date.valueOf(getStartDate().getYyyyMMddDate()).addDay(i*4);
				if(date.compareDay(endDt) < 0) {
					dates.add(Date.valueOf(date.getYyyyMMddDate()));
					i++;
				}else {
					break;
				}
			}
			// date is now the first sample not before endDt. It equals endDt only when the month
			// has 4k+1 days (29), so either way the list ends on the month's last day.
			if(date.compareDay(endDt) <= 0) {
				dates.add(Date.valueOf(date.getYyyyMMddDate()));
			}else {
				dates.add(endDt);
			}
			break;
		}
		case 3:
			// Three-month mode gives the first day of each of its three months.
			for (int i = 0; i < 3; i++) {
				dates.add(Date.valueOf(startDt.getYyyyMMddDate()));
				startDt.addMonth(1);
			}
			break;
		}
		return dates;
	}
	
	/**获取统计时段起始日期*/
	private Date getStartDate(){
		// Works on a copy so chooseDate is unchanged. A week is the anchor and the six days before
		// it, and a three-month span starts on the 1st two months back.
		Date startDate = Date.valueOf(chooseDate.getYyyyMMddDate());
		switch((Integer)date_type.getTag()){
		case 0:
			break;
		case 1:
			startDate.addDay(-6);//向左移6天
			break;
		case 2:
			startDate.setDay(1);//变为1号
			break;
		case 3:
			startDate.setDay(1);//变为1号
			startDate.addMonth(-2);//向左移2月
			break;
		}
		return startDate;
	}
	
	/**获取统计时段结束日期*/
	private Date getEndDate(){
		// Month mode ends on the last day of the anchor's month: 1 Feb plus a month is 1 Mar, and
		// one day less is 28 or 29 Feb. Three-month mode ends on the 1st of the anchor's month,
		// the start of its last month.
		Date endDate = Date.valueOf(chooseDate.getYyyyMMddDate());
		switch((Integer)date_type.getTag()){
		case 0:
			break;
		case 1:
			break;
		case 2:
			endDate.setDay(1);	//变为1号
			endDate.addMonth(1);//向右移1个月
			endDate.addDay(-1);	//再向左移1天
			break;
		case 3:
			endDate.setDay(1);	//变为1号
			break;
		}
		return endDate;
	}
	
	private OnClickListener prevClick = new OnClickListener(){
		public void onClick(View v) {
			// Moves the anchor back with no lower limit. Each step equals the span length, 7 days
			// or 3 months, so consecutive spans don't overlap.
			int date_typetag = (Integer)date_type.getTag();
			switch(date_typetag){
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
			if(listener != null){
				listener.onDateChanged(getDates(), date_typetag);//回调上级页面数据变更
			}
			initData();
		}
	};
	
	private OnClickListener nextClick = new OnClickListener(){
		public void onClick(View v){
			int date_typetag = (Integer)date_type.getTag();
			// The step is tried on a copy first, so a refused step leaves chooseDate unchanged.
			Date tempDate = Date.valueOf(chooseDate.getYyyyMMddDate());
			switch(date_typetag){
			case 0:		//向右移1天
				tempDate.addDay(1);
				break;
			case 1:		//向右移7天
				tempDate.addDay(7);
				break;
			case 2:		//向右移1月
				tempDate.addMonth(1);
				break;
			case 3:		//季度按钮
				// In three-month mode the check uses the same day in the first month of the next
				// calendar quarter, while the accepted move below adds three months. With an
				// anchor in May, the check looks at July.
				int month = tempDate.getMonth();
				switch(month){
				case 1: case 2: case 3: 
					tempDate.setMonth(4); break;	//一季度, tempDate设为4月
				case 4: case 5: case 6: 
					tempDate.setMonth(7); break;	//二季度, tempDate设为7月
				case 7: case 8: case 9: 
					tempDate.setMonth(10); break;	//三季度, tempDate设为10月
				case 10: case 11: case 12: 
					tempDate.addYear(1);			//四季度, tempDate设为下一年的1月
					tempDate.setMonth(1); 
					break;
				}
				break;
			}
			// Any step whose checked date falls after today is refused with a toast; the listener
			// is not called and the label stays as it is.
			if(tempDate.compareDay(Date.valueOf(new Date().getYyyyMMddDate())) > 0){
				UI.makeToast((Activity)context, "不能选择今天以后的日期");
			}else{
				switch(date_typetag){
				case 0:
					chooseDate.addDay(1); break;
				case 1:
					chooseDate.addDay(7); break;
				case 2:
					chooseDate.addMonth(1); break;
				case 3:
					chooseDate.addMonth(3); break;
				}
				if(listener != null){
					listener.onDateChanged(getDates(), date_typetag);
				}
				initData();
			}
		}
	};
	
	/**回调接口*/
	public interface OnDateChooseListener{
		/**分析日期变更后回调*/
		void onDateChanged(List<Date> dates, int date_type);
	}
	public void setOnDateChooseListener(OnDateChooseListener listener){
		this.listener = listener;
	}
	
	/**设置是否显示季度选项*/
	public void setEnableSeason(boolean enable){
		// Only hides or shows the button; if three-month mode is already selected, the tag keeps
		// it.
		season.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

}
