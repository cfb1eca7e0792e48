/*
 * Draws two line series over shared date labels: weight on a left axis and fat percentage on a
 * right axis with a % suffix. The setters replace the data lists. Every onDraw first calls
 * refreshDot, which turns the current data and canvas size into screen dots. drawBackground then
 * paints grid lines, axis labels and dates, and drawLines joins the points. Entries equal to -1
 * get no dot.
 */
package me.wellevex.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import com.belsatec.weight.model.Date;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeightLineChart extends BaseChart {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Series values, where -1 marks a missing point. The setters store the given lists themselves.
	 */
	private List<Float> datas_weight = new ArrayList<Float>();
	private List<Float> datas_fat = new ArrayList<Float>();
	private List<Date> datas_date = new ArrayList<Date>();
	/**
	 * Screen positions rebuilt by refreshDot on each draw and read by the two draw methods.
	 */
	private List<Dot> dots_weight = new ArrayList<Dot>();
	private List<Dot> dots_fat = new ArrayList<Dot>();
	private List<Dot> dots_date = new ArrayList<Dot>();
	/**
	 * Grid rows and labels for the left (weight) axis; dots_bg_right holds the right (fat) axis
	 * labels.
	 */
	private List<Dot> dots_bg = new ArrayList<Dot>();
	private List<Dot> dots_bg_right = new ArrayList<Dot>();

	public WeightLineChart(Context context) {
		super(context);
	}

	public WeightLineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeightLineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Log.e(TAG, "+++ ON DRAW +++");

		// Positions depend on the canvas size, so they are recomputed before anything is drawn.
		refreshDot(canvas);

		drawBackground(canvas);
		drawLines(canvas);
	}

	/**
	 * Refresh dots that will be use to draw charts.
	 * 
	 * @param canvas
	 */
	private void refreshDot(Canvas canvas) {
		// Clear dot list
		dots_bg.clear();
		dots_bg_right.clear();
		dots_weight.clear();
		dots_fat.clear();
		dots_date.clear();

		// Drawing stops here only when both lists are null; the dot lists were already emptied
		// above.
		if (datas_weight == null && datas_fat == null)
			return;
		// A list set to null is drawn as an empty one, so the other line still shows.
		List<Float> datas_weight = this.datas_weight != null ? this.datas_weight : new ArrayList<Float>();
		List<Float> datas_fat = this.datas_fat != null ? this.datas_fat : new ArrayList<Float>();

		float height, width, top, bottom, left, right, borderHeight, borderWidth;

		// border of canvas(padding)
		height = canvas.getHeight();
		width = canvas.getWidth();
		top = dpToPx(getContext(), 15);
		right = dpToPx(getContext(), 40);
		bottom = dpToPx(getContext(), 18);
		left = dpToPx(getContext(), 40);

		// Height of canvas(border)
		borderHeight = height - top - bottom;

		// Width of canvas(border)
		borderWidth = width - left - right;

		float maxValue = 0, minValue = 0;
		// Negative values are left out of the minimum. If a list is empty, or has no value that
		// is not missing, the exception is swallowed and the axis starts from max and min of 0.
		try {
			maxValue = Collections.max(datas_weight);
			List<Float> tempWeights = new ArrayList<Float>();
			for (Float n : datas_weight) {
				if (n >= 0)
					tempWeights.add(n);
			}
			minValue = Collections.min(tempWeights);
		} catch (Exception e) {

		}
		// Rounds the max up to the next multiple of 10, always leaving headroom: 72 and 70 both
		// give 80. The min is rounded down, 63 giving 60, then clamped at 0.
		maxValue += maxValue % 10 == 0 ? 10 : (10 - (maxValue % 10));
		minValue += minValue % 10 == 0 ? 0 : (10 - (minValue % 10) - 10);
		minValue = minValue < 0 ? 0 : minValue;
		
		Log.i(TAG, "MAX:"+maxValue+"MIN:"+minValue);

		// With max 80 and min 60, heightStep is 20 / 5 = 4 units per band and linesHeight is 5
		// bands.
		float heightStep = ((maxValue - minValue) / (maxValue / ((maxValue / 5))));
		int linesHeight = (int) (maxValue / ((maxValue / 5)));

		int linesWidth = datas_weight.size();
		float w = borderWidth / linesWidth;
		float h = borderHeight / linesHeight;

		// Rows run from the bottom (i = 5, labelled min) to the top (i = 0, labelled max). With 80
		// and 60 the labels are 60, 64, 68, 72, 76, 80.
		for (int i = linesHeight; i >= 0; i--) {
			Dot dot = new Dot(left, (top + (i * h)), (int) maxValue
					- (int) (i * ((maxValue - minValue) / 5)));
			dot.setRight(borderWidth + left);
			dots_bg.add(dot);
		}

		for (int i = 0; i < datas_weight.size(); i++) {
			if (datas_weight.get(i) != -1) {
				// Each point is centred in its column, and it rises (value - min) / heightStep
				// bands above the bottom border: 70 with min 60 and step 4 sits 2.5 bands up. The
				// index still counts -1 entries, so a gap keeps its slot.
				float x = (left + w * i) + (w / 2);
				float y = (top + borderHeight)
						- (datas_weight.get(i) - minValue) / heightStep * h;
				dots_weight.add(new Dot(x, y, datas_weight.get(i)));
			}
		}
		
		// The fat axis repeats the weight scaling on multiples of 5 with its own range. On failure
		// both bounds reset to 0, which gives a 0 to 5 axis.
		try {
			maxValue = Collections.max(datas_fat);
			List<Float> tempFats = new ArrayList<Float>();
			for (Float n : datas_fat) {
				if (n >= 0)
					tempFats.add(n);
			}
			minValue = Collections.min(tempFats);
		} catch (Exception e) {
			maxValue = 0;
			minValue = 0;
		}
		maxValue += maxValue % 5 == 0 ? 5 : (5 - (maxValue % 5));
		minValue += minValue % 5 == 0 ? 0 : (5 - (minValue % 5) - 5);
		minValue = minValue < 0 ? 0 : minValue;

		heightStep = ((maxValue - minValue) / (maxValue / ((maxValue / 5))));
		linesHeight = (int) (maxValue / ((maxValue / 5)));
		
		linesWidth = datas_fat.size();
		w = borderWidth / linesWidth;
		h = borderHeight / linesHeight;
		
		for (int i = linesHeight; i >= 0; i--) {
			// Right-axis rows sit at the right border; their right end is set, but only their
			// labels are drawn.
			Dot dot = new Dot(width - right, (top + (i * h)), (int) maxValue
					- (int) (i * ((maxValue - minValue) / 5)));
			dot.setRight(borderWidth + left);
			dots_bg_right.add(dot);// i:右侧的数据范围
		}

		for (int i = 0; i < datas_fat.size(); i++) {
			if (datas_fat.get(i) != -1) {
				float x = (left + w * i) + (w / 2);
				float y = (top + borderHeight)
						- (datas_fat.get(i) - minValue) / heightStep * h;
				dots_fat.add(new Dot(x, y, datas_fat.get(i)));
			}
		}

		int index = 0;
		// At most 7 date labels are drawn: the first date, five stepped by size/6 (at least 1),
		// and the last date. For 30 dates this picks indexes 0, 5, 10, 15, 20, 25 and 29, and for 3
		// dates 0, 1 and 2, each placed under its own point.
		for (int i = 0; i < 7; i++) {
			if (i == 0)
				index = 0;
			else if (i == 6)
				index = datas_date.size() - 1;
			else
				index += Math.max(1, datas_date.size() / 6);

			if (i >= datas_date.size() || index >= datas_date.size())
				break;

			// Date labels use the date list's own column width, so they line up with the points
			// only when it has as many entries as the series. Their y is the canvas bottom.
			dots_date.add(new Dot(
					(left + (borderWidth / datas_date.size() * index) + (borderWidth / datas_date.size() / 2)),
					(top + borderHeight + bottom), datas_date.get(index)));
		}
	}

	private void drawBackground(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(dpToPx(getContext(), 1));
		paint.setStyle(Paint.Style.FILL);

		// Grid lines come only from dots_bg; dots_bg_right adds no lines.
		paint.setColor(Color.parseColor("#19000000"));
		for (int i = 0; i < dots_bg.size(); i++) {
			canvas.drawLine(dots_bg.get(i).getX(), dots_bg.get(i).getY(), dots_bg
					.get(i).getRight(), dots_bg.get(i).getY(), paint);
		}

		// Left labels share the weight line's colour and are right-aligned 6dp left of the border.
		// The right labels below use the fat colour and sit 6dp right of theirs.
		paint.setColor(Color.parseColor("#9add11"));

		paint.setTextSize(dpToPx(getContext(), 10));
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < dots_bg.size(); i++) {
			canvas.drawText(String.valueOf(dots_bg.get(i).getData()), dots_bg
					.get(i).getX() - dpToPx(getContext(), 6),
					dots_bg.get(i).getY() + dpToPx(getContext(), 4), paint);
		}

		paint.setColor(Color.parseColor("#2bc6c6"));
		paint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < dots_bg_right.size(); i++) {
			String data = String.valueOf(dots_bg_right.get(i).getData()) + "%";
			float x = dots_bg_right.get(i).getX();
			canvas.drawText(data, x + dpToPx(getContext(), 6),
					dots_bg_right.get(i).getY() + dpToPx(getContext(), 4),
					paint);
		}

		paint.setColor(Color.parseColor("#606060"));
		paint.setTextAlign(Paint.Align.CENTER);
		// Each date is centred in its column as month-day text; getData holds the Date that
		// refreshDot stored.
		for (int i = 0; i < dots_date.size(); i++) {
			canvas.drawText(((Date) dots_date.get(i).getData()).getMMddDate(),
					dots_date.get(i).getX(), dots_date.get(i).getY(), paint);
		}
	}

	private void drawLines(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(dpToPx(getContext(), 2));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#9add11"));

		// Lines join consecutive kept dots, so a -1 gap is bridged by a straight segment between
		// its neighbours rather than broken.
		for (int i = 0; i < dots_weight.size() - 1; i++) {
			canvas.drawLine(dots_weight.get(i).getX(), dots_weight.get(i).getY(),
					dots_weight.get(i + 1).getX(),
					dots_weight.get(i + 1).getY(), paint);
		}
		for (int i = 0; i < dots_weight.size(); i++) {
			canvas.drawCircle(dots_weight.get(i).getX(),
					dots_weight.get(i).getY(), dpToPx(getContext(), 1), paint);
		}
		
		paint.setColor(Color.parseColor("#2bc6c6"));
		
		for (int i = 0; i < dots_fat.size() - 1; i++) {
			canvas.drawLine(dots_fat.get(i).getX(),
					dots_fat.get(i).getY(), dots_fat.get(i + 1).getX(),
					dots_fat.get(i + 1).getY(), paint);
		}
		for (int i = 0; i < dots_fat.size(); i++) {
			canvas.drawCircle(dots_fat.get(i).getX(), dots_fat.get(i)
					.getY(), dpToPx(getContext(), 1), paint);
		}
	}
	
	
	/**
	 * The setters do not trigger a redraw; the new lists are used on the next onDraw.
	 */
	public void setDatasWeight(List<Float> datas_weight) {
		this.datas_weight = datas_weight;
	}

	public void setDatasFat(List<Float> datas_fat) {
		this.datas_fat = datas_fat;
	}

	public void setDatasDate(List<Date> datas_date) {
		this.datas_date = datas_date;
	}

	/**
	 * Also empties the caller's lists, because the setters keep the caller's references.
	 */
	public void clear() {
		datas_weight.clear();
		datas_fat.clear();
		datas_date.clear();

		dots_weight.clear();
		dots_fat.clear();
		dots_date.clear();
		
		dots_bg.clear();
		dots_bg_right.clear();
	}
}
