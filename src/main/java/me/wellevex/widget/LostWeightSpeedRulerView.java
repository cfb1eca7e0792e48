/*
 * Horizontal scroll view that lets the user pick a weight-loss speed of 2, 3 or 4 on a drawn scale
 * and snaps to the nearest one. The inner SubView is 9/5 of this view's width. It draws tick pairs
 * and labels at half the view width, plus 0, 2/5 and 4/5 of it, so scrolling 2/5 of a width moves
 * the centre from one stop to the next. scrollBySpeed turns mSpeed into a scroll offset, and every
 * layout pass reapplies it. When the finger lifts, the handler polls the scroll position every 5
 * ms until it stops, then adjustScroll rounds to the nearest stop and scrolls there.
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

//减重速度尺
public class LostWeightSpeedRulerView extends HorizontalScrollView {
    /**
     * Field initialisers run after the super constructor returns, so getContext() is already
     * available here.
     */
    private float ONEDP = DisplayUtils.dpToPx(getContext(), 1); // 1dp的像素
    private int RULE_HEIGHT = DisplayUtils.dpToPx(getContext(), 120); // 尺子高度，单位：像素
    public int mSpeed = 3;

    private int lastX = 0;

    /**
     * Used only as the message "what" code that handleMessage compares against.
     */
    private int touchEventId = -9983761;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // While a fling is still moving, consecutive reads differ and the check is re-posted.
            // Once two reads 5 ms apart match, scrolling has stopped and the view snaps.
            if (msg.what == touchEventId) {
                if (lastX == getScrollX()) {
                    adjustScroll();
                } else {
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId), 5);
                    lastX = getScrollX();
                }
            }
        }
    };

    public LostWeightSpeedRulerView(Context context) {
        super(context);
        initView();
    }

    public LostWeightSpeedRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LostWeightSpeedRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        View view = new SubView(getContext());
        addView(view);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Snapping is delayed until scrolling settles, because a fling keeps moving after
            // ACTION_UP.
            handler.sendMessageDelayed(handler.obtainMessage(touchEventId), 5);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-applying the stored speed on each layout keeps the chosen stop centred when the width
        // changes.
        scrollBySpeed(mSpeed);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The scale's width is 9/5 of this view's, still 0 when it was first measured: measure it again.
        // A layout request here would be used up by this pass, so the scale (it reads no specs) is measured now.
        getChildAt(0).forceLayout();
        getChildAt(0).measure(0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void scrollBySpeed(int speed) {
        this.mSpeed = speed;
        // With a width of 500, each stop is 200 px: speed 2 gives 0, 3 gives 200 and 4 gives 400.
        // 400 is also the maximum scroll, since the child is 900 wide.
        int x = ((speed - 2) * (getWidth()) * 2 / 5);
        smoothScrollTo(x, 0);
    }

    public void adjustScroll() {
        final int scrollXLen = getScrollX();
        final int oneSpeedPixel = getWidth() * 2 / 5;
        // A scroll of 290 at width 500 gives 290/200 = 1.45, which rounds to 1, so speed 3 is
        // chosen.
        final float speed = (float) scrollXLen / oneSpeedPixel;
        this.mSpeed = (Math.round(speed) + 2);
        scrollBySpeed(mSpeed);
    }

    public int getmSpeed() {
        return mSpeed;
    }

    /**
     * Only stores the value. The view moves to it on the next layout pass or scrollBySpeed call.
     */
    public void setmSpeed(int mSpeed) {
        this.mSpeed = mSpeed;
    }

    /**
     * Which part of the text's bounds is placed on the given y coordinate.
     */
    private enum TextVertAlign {
        Top, Middle, Baseline, Bottom
    }

    /**
     * The scale itself, drawn wider than the viewport so it can be scrolled.
     */
    class SubView extends View {
        private Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint tickTextPaint;
        int width;

        public SubView(Context context) {
            super(context);
            tickPaint.setStrokeWidth(ONEDP);
            tickPaint.setColor(Color.argb(255, 255, 255, 255));

            tickTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tickTextPaint.setStrokeWidth(1);
            tickTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.rulerFontSize));
            tickTextPaint.setColor(Color.argb(255, 255, 255, 255));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Log.i("subView", "onDraw");
            width = getWidth();
            // Positions use the outer view's width, not this view's 9/5 width. centerX is the
            // point under the viewport centre when scrollX is 0, which is speed 2.
            int ruleWidth = LostWeightSpeedRulerView.this.getMeasuredWidth();
            int centerX = LostWeightSpeedRulerView.this.getMeasuredWidth() / 2; // 中点坐标
            final int y = DisplayUtils.dpToPx(getContext(), 0); // 从顶部开始绘制的纵坐标
            final int minor1TickHeight = DisplayUtils.dpToPx(getContext(), 10); // 次次刻度长度
            tickPaint.setStrokeWidth(ONEDP);
            tickPaint.setColor(Color.parseColor("#ffffff"));

            // 横线
            canvas.drawLine(0, y + ONEDP, width, y + ONEDP, tickPaint);
            // Two pairs of rails, one at the top and one at the bottom, each 3dp apart.
            canvas.drawLine(0, y + ONEDP * 4, width, y + ONEDP * 4, tickPaint);
            canvas.drawLine(0, y + RULE_HEIGHT - ONEDP * 4, width, y + RULE_HEIGHT - ONEDP * 4, tickPaint);
            canvas.drawLine(0, y + RULE_HEIGHT - ONEDP, width, y + RULE_HEIGHT - ONEDP, tickPaint);
            // 顶部三条竖线
            canvas.drawLine(centerX - ONEDP * 2, y + ONEDP * 4,
                    centerX - ONEDP * 2, y + ONEDP * 4 + minor1TickHeight, tickPaint);
            canvas.drawLine(centerX + ONEDP * 2, y + ONEDP * 4,
                    centerX + ONEDP * 2, y + ONEDP * 4 + minor1TickHeight, tickPaint);
            canvas.drawLine(centerX - ONEDP * 2 + ruleWidth * 2 / 5, y + ONEDP * 4,
                    centerX - ONEDP * 2 + ruleWidth * 2 / 5, y + ONEDP * 4 + minor1TickHeight, tickPaint);
            canvas.drawLine(centerX + ONEDP * 2 + ruleWidth * 2 / 5, y + ONEDP * 4,
                    centerX + ONEDP * 2 + ruleWidth * 2 / 5, y + ONEDP * 4 + minor1TickHeight, tickPaint);
            canvas.drawLine(centerX - ONEDP * 2 + ruleWidth * 4 / 5, y + ONEDP * 4,
                    centerX - ONEDP * 2 + ruleWidth * 4 / 5, y + ONEDP * 4 + minor1TickHeight, tickPaint);
            canvas.drawLine(centerX + ONEDP * 2 + ruleWidth * 4 / 5, y + ONEDP * 4,
                    centerX + ONEDP * 2 + ruleWidth * 4 / 5, y + ONEDP * 4 + minor1TickHeight, tickPaint);

            // 底部三条竖线
            canvas.drawLine(centerX - ONEDP * 2, y + RULE_HEIGHT - ONEDP * 4 - minor1TickHeight, centerX - ONEDP * 2, y + RULE_HEIGHT
                    - ONEDP * 4, tickPaint);
            canvas.drawLine(centerX + ONEDP * 2, y + RULE_HEIGHT - ONEDP * 4 - minor1TickHeight, centerX + ONEDP * 2, y + RULE_HEIGHT
                    - ONEDP * 4, tickPaint);
            canvas.drawLine(centerX - ONEDP * 2 + ruleWidth * 2 / 5, y + RULE_HEIGHT - ONEDP * 4 - minor1TickHeight, centerX - ONEDP * 2
                    + ruleWidth * 2 / 5, y + RULE_HEIGHT - ONEDP * 4, tickPaint);
            canvas.drawLine(centerX + ONEDP * 2 + ruleWidth * 2 / 5, y + RULE_HEIGHT - ONEDP * 4 - minor1TickHeight, centerX + ONEDP * 2
                    + ruleWidth * 2 / 5, y + RULE_HEIGHT - ONEDP * 4, tickPaint);
            canvas.drawLine(centerX - ONEDP * 2 + ruleWidth * 4 / 5, y + RULE_HEIGHT - ONEDP * 4 - minor1TickHeight, centerX - ONEDP * 2
                    + ruleWidth * 4 / 5, y + RULE_HEIGHT - ONEDP * 4, tickPaint);
            canvas.drawLine(centerX + ONEDP * 2 + ruleWidth * 4 / 5, y + RULE_HEIGHT - ONEDP * 4 - minor1TickHeight, centerX + ONEDP * 2
                    + ruleWidth * 4 / 5, y + RULE_HEIGHT - ONEDP * 4, tickPaint);

            // 文字
            drawHvAlignedText(canvas, centerX, y + RULE_HEIGHT / 2, "2kg/周期", tickTextPaint,
                    Paint.Align.CENTER, TextVertAlign.Bottom);
            drawHvAlignedText(canvas, centerX + ruleWidth * 2 / 5, y + RULE_HEIGHT / 2,
                    "3kg/周期", tickTextPaint,
                    Paint.Align.CENTER, TextVertAlign.Bottom);
            drawHvAlignedText(canvas, centerX + ruleWidth * 4 / 5, y + RULE_HEIGHT / 2, "4kg/周期", tickTextPaint,
                    Paint.Align.CENTER, TextVertAlign.Bottom);
        }

        /**
         * 用水平和垂直的对齐方式画文字
         */
        private void drawHvAlignedText(Canvas canvas, float x, float y, String s, Paint p,
                                       Paint.Align horizAlign, TextVertAlign vertAlign) {
            p.setTextAlign(horizAlign);
            Rect r = new Rect();
            // The bounds are relative to the baseline, so r.top is negative.
            p.getTextBounds(s, 0, s.length(), r);
            float x1 = x;
            float y1 = y;
            switch (vertAlign) {
                case Top:
                    // Moves the baseline down by the ascent so the text's top edge lands on y. For
                    // example, r.top of -20 puts the baseline at y + 20.
                    y1 = y - r.top;
                    break;
                case Middle:
                    // Centres the bounds on y. Control then falls into Baseline, which only
                    // breaks.
                    y1 = y - r.top - r.height() / 2;
                case Baseline:
                    break;
                case Bottom:
                    // r.height() + r.top equals r.bottom. For example, r.top of -20 with a height
                    // of 26 puts the baseline at y - 6, with the lowest ink on y.
                    y1 = y - (r.height() + r.top);
                    break;
                default:
                    break;
            }
            canvas.drawText(s, x1, y1, p);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the measure specs. The width is 0 until the outer view has a measured width,
            // which is why onSizeChanged measures it again.
            setMeasuredDimension(LostWeightSpeedRulerView.this.getMeasuredWidth() * 9 / 5, RULE_HEIGHT);
        }
    }
}
