/*
 * Draws a horizontal weight scale as one wide child view inside a horizontal scroller, and turns
 * the scroll offset into a whole-kilogram reading. Each kilogram takes a fixed pixel step, so
 * scrolling by (weight - mMinWeight) steps brings that weight's tick under the scroller's center.
 * After a finger lifts, a handler polls the scroll position every few milliseconds until the fling
 * stops, then rounds to the nearest kilogram and smooth-scrolls there. Each layout pass also
 * scrolls back to the stored weight, and the child's width depends on the scroller's own measured
 * width.
 */
package me.wellevex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.belsatec.weight.R;
import com.belsatec.weight.utils.DisplayUtils;

public class WeightRulerView extends HorizontalScrollView{

	private Paint tickPaint;
	private Paint tickTextPaint;
	/**
	 * Pixel length of one kilogram on the scale; field initializers run after the super
	 * constructor, so getContext() already returns the context here.
	 */
	private int DPS_PER_KG = DisplayUtils.dpToPx(getContext(), 15);
	private float ONEDP = DisplayUtils.dpToPx(getContext(), 1);
	private int RULE_HEIGHT = DisplayUtils.dpToPx(getContext(), 120);

	private int mRulerWeight = 55;
	private int mMinWeight = 50;
	private int mHealthLineWeight = 65;
	private int mMaxWeight = 80;
    private int lastX = 0;
    /**
     * Message code that marks the scroll-polling messages; handleMessage ignores any other what
     * value.
     */
    private int touchEventId = -9983761;
    // polls the scroll position until it stops changing, then snaps to the nearest kg
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
           super.handleMessage(msg);

            if(msg.what == touchEventId){
                // Equal offsets across two polls mean scrolling has ended; lastX keeps the offset
                // from the previous round, so if the view has not moved since then, the snap
                // happens on the first poll.
                if(lastX == getScrollX()){
                   //stopped
                    adjustScroll();

                }else{
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId), 5);
                    lastX = getScrollX();
                }
            }
        }
    };


	public WeightRulerView(Context context) {
		super(context);
		initView();
	}

	public WeightRulerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}
	
	public WeightRulerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}


	private void initView(){

		tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.tickPaint.setStrokeWidth(ONEDP);
		tickPaint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));

		tickTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.tickTextPaint.setStrokeWidth(1);
		tickTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.rulerFontSize));
		tickTextPaint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));

		View view = new SubView(getContext());
		addView(view);
	}


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the release starts polling; the fling that follows keeps changing scrollX, and the
        // handler waits that out before snapping.
        if(ev.getAction() == MotionEvent.ACTION_UP){
           handler.sendMessageDelayed(handler.obtainMessage(touchEventId), 5);
        }
        return super.onTouchEvent(ev);
    }

    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs on every layout, bringing the stored weight back under the center; scrollByKg
		// ignores a value outside the range.
		scrollByKg(mRulerWeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The scale adds this view's width, still 0 when it was first measured: measure it again.
		// A layout request here would be used up by this pass, so the scale (it reads no specs) is measured now.
		getChildAt(0).forceLayout();
		getChildAt(0).measure(0, 0);
	}

	/**
	 * Horizontal scroll offset that shows the given weight
	 */
	public int getScrollXByKg(int weight){
		// Example: with a 30 px step and mMinWeight 50, weight 53 gives 90 px.
		return (weight-mMinWeight) * DPS_PER_KG;
	}

	/**
	 * Scroll the ruler to the given weight if it is within range
	 */
	public void scrollByKg(int weight){
		// An out-of-range weight leaves both the stored weight and the scroll position untouched.
		if(weight < mMinWeight || weight > mMaxWeight){
			return;
		}
		mRulerWeight = weight;
		int x = getScrollXByKg(mRulerWeight);
		smoothScrollTo(x, 0);
    }

    public void adjustScroll(){
        int scrollX = getScrollX();
        // Example with a 30 px step: scrollX 100 gives 3.33, which rounds to 3, so the weight
        // becomes 53 and the view smooth-scrolls to 90 px; half steps round up.
        float w = scrollX / (float) DPS_PER_KG;
        mRulerWeight = mMinWeight + Math.round(w);
        scrollByKg(mRulerWeight);
    }

	public int getmRulerWeight() {
		return mRulerWeight;
	}

	/**
	 * Only stores the value; nothing here scrolls, re-measures or redraws the view, and the other
	 * setters behave the same way.
	 */
	public void setmRulerWeight(int mRulerWeight) {
		this.mRulerWeight = mRulerWeight;
	}

	public int getmMinWeight() {
		return mMinWeight;
	}

	public void setmMinWeight(int mMinWeight) {
		this.mMinWeight = mMinWeight;
	}

	public int getmHealthLineWeight() {
		return mHealthLineWeight;
	}

	public void setmHealthLineWeight(int mHealthLineWeight) {
		this.mHealthLineWeight = mHealthLineWeight;
	}

	public int getmMaxWeight() {
		return mMaxWeight;
	}

	public void setmMaxWeight(int mMaxWeight) {
		this.mMaxWeight = mMaxWeight;
	}

	/**
	 * Holds the whole scale, laid out so that the tick for weight w sits at x = centerX + (w -
	 * mMinWeight) * DPS_PER_KG.
	 */
	class SubView extends View{

		int width;
		
		public SubView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			Log.i("subView", "onDraw");
			width = getWidth();
			// Half the scroller's width is the margin before the first tick, so at scroll 0 the
			// minimum weight sits at the visible center.
			int centerX = WeightRulerView.this.getMeasuredWidth() / 2;
			int y = DisplayUtils.dpToPx(getContext(), 0);

			int majorTickHeight = DisplayUtils.dpToPx(getContext(), 20);//major tick height	
			int minorTickHeight = DisplayUtils.dpToPx(getContext(), 10);// minor tick height

			// tickPaint is shared, and its width and color change while drawing, so each pass
			// resets them before use.
			tickPaint.setStrokeWidth(5*ONEDP);

			//draw normal line
			tickPaint.setColor(Color.parseColor("#ffffff"));
			canvas.drawLine(0, y+3*ONEDP, width, y+3*ONEDP, tickPaint);
			canvas.drawLine(0, y+RULE_HEIGHT -3*ONEDP, width, y+RULE_HEIGHT -3*ONEDP, tickPaint);
			int space = 0;
			// The bound is inclusive: a 50 to 80 range draws 31 ticks, one per kilogram.
			for(; space <= mMaxWeight - mMinWeight; space ++){
				// Weights divisible by 5 get a longer, thicker tick and a label; for example 55
				// and 60 are labelled, and 56 to 59 are not.
				if((space + mMinWeight) % 5 != 0){
					tickPaint.setStrokeWidth(ONEDP);
					canvas.drawLine(centerX + space * DPS_PER_KG, y + 4*ONEDP, centerX + space*DPS_PER_KG, y+4*ONEDP + minorTickHeight, tickPaint);
					canvas.drawLine(centerX + space * DPS_PER_KG, y +RULE_HEIGHT - 4*ONEDP, centerX + space*DPS_PER_KG, y +RULE_HEIGHT - 4*ONEDP - minorTickHeight, tickPaint);
				}else{
					tickPaint.setStrokeWidth(2 * ONEDP);
					canvas.drawLine(centerX + space * DPS_PER_KG, y + 4*ONEDP, centerX + space*DPS_PER_KG, y+4*ONEDP + majorTickHeight, tickPaint);
					canvas.drawLine(centerX + space * DPS_PER_KG, y +RULE_HEIGHT - 4*ONEDP, centerX + space*DPS_PER_KG, y +RULE_HEIGHT - 4*ONEDP - majorTickHeight, tickPaint);
					drawHvAlignedText(canvas, centerX+space*DPS_PER_KG, y+RULE_HEIGHT/2 - 5*ONEDP, String.format("%d", mMinWeight + space), tickTextPaint, Paint.Align.CENTER, TextVertAlign.Bottom);
				}

			}

			// draw healthLine
			tickPaint.setStrokeWidth(3 * ONEDP);
			// The top and bottom bars are drawn again, green up to the health weight's tick and
			// red from there to the right edge, over the white bars drawn first.
			tickPaint.setColor(Color.parseColor("#94D06C"));
			canvas.drawLine(0, y+3*ONEDP, getScrollXByKg(mHealthLineWeight) + centerX, y+3*ONEDP, tickPaint);
			canvas.drawLine(0, y+RULE_HEIGHT -3*ONEDP, getScrollXByKg(mHealthLineWeight) + centerX, y+RULE_HEIGHT -3*ONEDP, tickPaint);
			tickPaint.setColor(Color.parseColor("#ff0000"));
			canvas.drawLine(getScrollXByKg(mHealthLineWeight) + centerX, y+3*ONEDP, width, y+3*ONEDP, tickPaint);
			canvas.drawLine(getScrollXByKg(mHealthLineWeight) + centerX, y+RULE_HEIGHT -3*ONEDP, width, y+RULE_HEIGHT -3*ONEDP, tickPaint);
			
		}


		private void drawHvAlignedText(Canvas canvas, float x, float y, String s, Paint p, Paint.Align horizAlign, TextVertAlign vertAlign)
		{
			// The caller's paint keeps this alignment after the call.
			p.setTextAlign(horizAlign);

			Rect r = new Rect();
			p.getTextBounds(s, 0, s.length(), r);
			float textX = x;
			float textY = y;

			// Text bounds are measured from the baseline, with r.top negative above it. Top puts
			// the glyphs' top edge at y, Middle centers them on y, and Bottom puts their lowest
			// edge at y. Baseline falls to the default case and draws with the baseline at y.
			switch(vertAlign)
			{
				case Top:
					textY = y - r.top;
					break;
				case Middle:
					textY = y - r.top - r.height()/2;
					break;
				case Bottom:
					textY = y - (r.height() + r.top);
					break;
				default:
					break;
			}
			canvas.drawText(s, textX, textY, p);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Width is the kilogram span plus the scroller's full width, leaving half a scroller
			// width on each side so both end ticks can reach the center; for example, 30 kg at 30
			// px in a 600 px scroller gives 1500 px. Height is fixed, and the specs are ignored.
			setMeasuredDimension((mMaxWeight - mMinWeight) * DPS_PER_KG + WeightRulerView.this.getMeasuredWidth(), RULE_HEIGHT);
		}

	}

	private enum TextVertAlign{
		Top,
		Middle,
		Baseline,
		Bottom,
	}

}
