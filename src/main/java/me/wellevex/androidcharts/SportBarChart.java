/*
 * Draws a two-series bar chart: steps and calories per date, with a step scale on the left, a
 * calorie scale on the right and date labels along the bottom. Every onDraw first rebuilds the Dot
 * lists from the three data lists and the canvas size in refreshDot. Then drawBackground paints
 * the grid and labels, and drawBar paints the bars, both reading only those dots. Each constructor
 * calls aminShow, which starts a worker thread that steps the shared animation factor and posts
 * redraws, so the bars grow up from the baseline.
 */
package me.wellevex.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SportBarChart extends BaseChart implements Runnable {
    /**
     * Reused for every bar in drawBar, so it only ever holds the last bar drawn.
     */
    RectF mSportBarRect;
    private final String TAG = getClass().getSimpleName();
    /**
     * Once replaced through a setter, each of these lists is the caller's own list, so clear()
     * empties that list as well.
     */
    private List<Float> datas_step = new ArrayList<Float>();
    private List<Float> datas_calorie = new ArrayList<Float>();
    private List<String> datas_date = new ArrayList<String>();
    /**
     * Screen positions rebuilt from the data on every draw. dots_bg and dots_bg_right carry the
     * left and right scale labels, each with a right end for its grid line.
     */
    private List<Dot> dots_step = new ArrayList<Dot>();
    private List<Dot> dots_calorie = new ArrayList<Dot>();
    private List<Dot> dots_date = new ArrayList<Dot>();
    private List<Dot> dots_bg = new ArrayList<Dot>();
    private List<Dot> dots_bg_right = new ArrayList<Dot>();

    /**
     * Margins between the view edge and the plot area. The left and right ones hold the scale
     * labels, and the bottom one holds the date row.
     */
    final float canvasTop = dpToPx(getContext(), 10f);
    final float canvasRight = dpToPx(getContext(), 30f);
    final float canvasBottom = dpToPx(getContext(), 18f);
    final float canvasLeft = dpToPx(getContext(), 35f);

    /**
     * Replaced in refreshDot before each draw; drawBar uses it as the width of every bar.
     */
    float barSpace = dpToPx(getContext(), 3f);//两个柱子间距
    /**
     * Fraction of each bar's height still hidden: 1 draws no bar, 0 draws it in full. Written by
     * the animation thread and read in drawBar.
     */
    private float animation = 1;

    public SportBarChart(Context context) {
        super(context);
        aminShow();
    }

    public SportBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        aminShow();
    }

    public SportBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        aminShow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.e(TAG, "+++ ON DRAW +++");
        // Dots must be rebuilt first, because both draw methods read only the Dot lists and the
        // canvas size may have changed.
        refreshDot(canvas);

        drawBackground(canvas);
        drawBar(canvas);
    }

    private void refreshDot(Canvas canvas) {
        dots_bg.clear();
        dots_bg_right.clear();
        dots_step.clear();
        dots_calorie.clear();
        dots_date.clear();

        if (datas_step != null || datas_calorie != null) {
            // A list set to null is drawn as an empty one, so the other bars still show.
            List<Float> datas_step = this.datas_step != null ? this.datas_step : new ArrayList<Float>();
            List<Float> datas_calorie = this.datas_calorie != null ? this.datas_calorie : new ArrayList<Float>();
            float chart_height = canvas.getHeight();
            float chart_width = canvas.getWidth();
            float canvasHeight = chart_height - canvasTop - canvasBottom;
            float canvasWidth = chart_width - canvasLeft - canvasRight;
            // Bar width scales with the number of dates. For example, 700px of width and 7 dates
            // give 700/14/4 = 12.5px.
            barSpace = canvasWidth / (datas_date.size() * 2) / 4;
            float maxData = 0;
            float minData = 0;
            try {
                // Collections.max throws on an empty list, and the catch turns that into a maximum
                // of zero.
                maxData = Collections.max(datas_step);
            } catch (Exception e) {
                maxData = 0;
            }
            // round the maximum up to the next multiple of 50
            maxData = (maxData % 50 == 0) ? maxData + 50 : maxData + (50 - (maxData % 50));
            // The divisor reduces to 5, so each grid step is maxData / 5 and there are five steps.
            // For example, a maximum of 120 rounds to 150, giving steps of 30 and labels 0, 30,
            // ..., 150.
            float yInterval = (maxData - minData) / (maxData / (maxData / 5));
            int lineCount = (int) (maxData / (maxData / 5));
            float xInterval = canvasWidth / datas_step.size();
            float lineHeight = canvasHeight / lineCount;

            // Runs from the bottom line (i = lineCount, label 0) up to the top line (i = 0, label
            // maxData), so dots_bg is ordered bottom to top.
            for (int i = lineCount; i >= 0; i--) {
                Dot dot = new Dot(canvasLeft, canvasTop + i * lineHeight, ((int) maxData - (int) (i * (maxData / 5))));
                dot.setRight(canvasLeft + canvasWidth);
                dots_bg.add(dot);
            }

            for (int i = 0; i < datas_step.size(); i++) {
                // An entry of -1 gets no dot and so no bar, but the index still advances, so later
                // bars keep their slots.
                if (datas_step.get(i) != -1) {
                    float x1 = canvasLeft + i * xInterval + xInterval / 2;
                    // Height above the baseline is the value in grid steps times pixels per step;
                    // with steps of 30, a value of 120 sits four lines up.
                    float y1 = canvasTop + canvasHeight - ((datas_step.get(i) - minData) / yInterval) * lineHeight;
                    dots_step.add(new Dot(x1, y1, datas_step.get(i)));
                }
            }

            // The calorie axis gets its own scale from the same rounding. If this list is empty,
            // the exception leaves the step scale's rounded maximum in maxData, and that value is
            // rounded again.
            try {
                maxData = Collections.max(datas_calorie);
            } catch (Exception e) {
            }
            minData = 0;
            maxData = (maxData % 50 == 0) ? maxData + 50 : maxData + (50 - (maxData % 50));
            yInterval = (maxData - minData) / (maxData / (maxData / 5));
            lineCount = (int) (maxData / (maxData / 5));
            xInterval = canvasWidth / datas_calorie.size();
            lineHeight = canvasHeight / lineCount;

            for (int i = lineCount; i >= 0; i--) {
                // Anchored at the plot's right edge so the labels can be printed just outside it.
                // Only dots_bg is used for grid lines, so the right end set here is not drawn.
                Dot dot = new Dot(chart_width - canvasRight, canvasTop + i * lineHeight, ((int) maxData - (int) (i * (maxData / 5))));
                dot.setRight(canvasLeft + canvasWidth);
                dots_bg_right.add(dot);
            }

            for (int i = 0; i < datas_calorie.size(); i++) {
                if (datas_calorie.get(i) != -1) {
                    // Same slot-centre formula as the steps. drawBar puts the step bar left of
                    // this x and the calorie bar right of it, so the two sit side by side when
                    // both lists are the same length.
                    float x1 = canvasLeft + i * xInterval + xInterval / 2;
                    float y1 = canvasTop + canvasHeight - ((datas_calorie.get(i) - minData) / yInterval) * lineHeight;
                    dots_calorie.add(new Dot(x1, y1, datas_calorie.get(i)));
                }
            }

            for (int i = 0; i < datas_date.size(); i++) {
                // Centres each label in its slot; bars line up with these labels only when the
                // data lists have as many entries as datas_date.
                float x1 = canvasLeft + (canvasWidth / datas_date.size()) * i + (canvasWidth / datas_date.size()) / 2;
                // This sum is the full canvas height, so the text baseline sits at the bottom
                // edge, inside the bottom margin.
                float y1 = canvasTop + canvasHeight + canvasBottom;
                dots_date.add(new Dot(x1, y1, datas_date.get(i)));
            }

        }
    }


    /**
     * Grid lines come first, then the step labels right-aligned 6dp left of the plot, the calorie
     * labels left-aligned 6dp right of it, and the dates centred under their slots. The 5dp added
     * to y moves each label's baseline down toward its line.
     */
    private void drawBackground(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#DFB3E8"));
        //画线
        for (int i = 0; i < dots_bg.size(); i++) {
            canvas.drawLine(dots_bg.get(i).getX(), dots_bg.get(i).getY(), dots_bg.get(i).getRight(), dots_bg.get(i).getY(), paint);
        }

        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setTextSize(dpToPx(getContext(), 10f));
        paint.setTextAlign(Paint.Align.RIGHT);

        //画步数刻度
        for (int i = 0; i < dots_bg.size(); i++) {
            canvas.drawText(String.valueOf(dots_bg.get(i).getData()), dots_bg.get(i).getX() - dpToPx(getContext(), 6f), dots_bg.get(i).getY() + dpToPx(getContext(), 5f), paint);
        }

        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setTextAlign(Paint.Align.LEFT);

        //画卡路里刻度
        for (int i = 0; i < dots_bg_right.size(); i++) {
            canvas.drawText(String.valueOf(dots_bg_right.get(i).getData()), dots_bg_right.get(i).getX() + dpToPx(getContext(), 6f), dots_bg_right.get(i).getY() + dpToPx(getContext(), 5f), paint);
        }

        paint.setColor(Color.parseColor("#6C09B4"));
        paint.setTextAlign(Paint.Align.CENTER);

        //画横向时间
        for (int i = 0; i < dots_date.size(); i++) {
            // The cast holds because refreshDot fills dots_date only with the String entries of
            // datas_date.
            canvas.drawText((String) dots_date.get(i).getData(), dots_date.get(i).getX(), dots_date.get(i).getY(), paint);
        }
    }

    /**
     * Each bar is barSpace wide and runs from its dot's y down to the plot bottom (view height
     * minus canvasBottom). Its top is pushed down by animation times the full bar height, so at
     * 0.5 only the lower half shows.
     */
    private void drawBar(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(dpToPx(getContext(), 2));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#F4F0B0"));//浅色

        //画步数
        for (int i = 0; i < dots_step.size(); i++) {
            mSportBarRect = new RectF(dots_step.get(i).getX() - barSpace, dots_step.get(i).getY() + (getHeight() - canvasBottom - dots_step.get(i).getY()) * animation, dots_step.get(i).getX(), getHeight() - canvasBottom);
            canvas.drawRect(mSportBarRect, paint);
        }

        paint.setColor(Color.parseColor("#6F09B5"));//深色
        //画卡路里
        for (int i = 0; i < dots_calorie.size(); i++) {
            mSportBarRect = new RectF(dots_calorie.get(i).getX(), dots_calorie.get(i).getY() + (getHeight() - canvasBottom - dots_calorie.get(i).getY()) * animation, dots_calorie.get(i).getX() + barSpace, getHeight() - canvasBottom);
            canvas.drawRect(mSportBarRect, paint);
        }
    }

    /**
     * Stores the list by reference and requests no redraw; the change shows on the next onDraw,
     * for example one triggered by aminShow.
     */
    public void setDatasStep(List<Float> datas) {
        this.datas_step = datas;
    }

    public void setDatasCalorie(List<Float> datas) {
        this.datas_calorie = datas;
    }

    public void setDatasDate(List<String> datas) {
        this.datas_date = datas;
    }

    /**
     * Empties the data lists in place, including any list passed in through a setter, along with
     * all Dot lists; no redraw is requested.
     */
    public void clear() {
        datas_step.clear();
        datas_calorie.clear();
        datas_date.clear();
        dots_step.clear();
        dots_calorie.clear();
        dots_date.clear();
        dots_bg.clear();
        dots_bg_right.clear();
    }

    /**
     * Hides every bar, then starts a worker thread running run(). The 50 ms sleep blocks the
     * calling thread, which during construction is the constructor's thread.
     */
    public void aminShow() {
        animation = 0;
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new Thread(this).start();//启动线程绘制动画
    }

    @Override
    public void run() {
        try {
            // Counts down from 1 by 0.04 every 10 ms, about 25 frames in a quarter second, posting
            // a redraw after each step. postInvalidate is used because, when started by aminShow,
            // this runs off the UI thread.
            animation = 1;
            while (animation > 0) {
                Thread.sleep(10);//特效帧频率
                animation -= 0.04;
                postInvalidate();//刷新执行onDraw
            }
        } catch (Exception e) {
            // An interrupted sleep ends the loop and sets the thread's interrupt flag again;
            // animation keeps whatever value it had reached.
            Thread.currentThread().interrupt();
        }
    }
}
