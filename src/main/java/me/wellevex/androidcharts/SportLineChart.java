/*
 * Draws a chart of daily calorie and step values as two lines over one date axis. Callers supply
 * three lists through the setters. Each onDraw first rebuilds the dot lists from them in
 * refreshDot, scaled to the current canvas size. drawBackground then paints the grid rows, the
 * left and right axis labels and the dates, and drawLines joins and marks the points. Calories are
 * scaled against the left axis and steps against the right one, each with its own maximum. The dot
 * lists are shared state that only refreshDot fills, so both draw methods must run after it.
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

public class SportLineChart extends BaseChart{

    private final String TAG = getClass().getSimpleName();

    /**
     * Raw values per slot. An entry of -1 marks a missing day, which gets no dot but keeps its
     * slot. The setters store the caller's list itself, since they only assign the reference.
     */
    private List<Float> datas_calorie = new ArrayList<>();
    private List<Float> datas_step = new ArrayList<>();
    private List<Date> datas_date = new ArrayList<>();

    /**
     * Screen positions rebuilt on every draw. Each Dot carries x, y and the value or label shown
     * there. The two axis lists hold one entry per grid row, with the bottom row added first.
     */
    private List<Dot> dots_calorie = new ArrayList<>();
    private List<Dot> dots_step = new ArrayList<>();
    private List<Dot> dots_date = new ArrayList<>();
    private List<Dot> dots_bg = new ArrayList<>();
    private List<Dot> dots_bg_right = new ArrayList<>();

    public SportLineChart(Context context) {
        super(context);
    }

    public SportLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SportLineChart(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    /**
     * refreshDot must come first because both draw steps only read the dot lists. The background
     * is painted before the lines so the lines end up on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Log.e(TAG, "+++ ON DRAW +++");
        refreshDot(canvas);
        drawBackground(canvas);
        drawLines(canvas);
    }


    /**
     * 刷新点位
     */
    private void refreshDot(Canvas canvas){

        // Clearing keeps a redraw from appending to the previous frame's dots. When both lists are
        // null nothing is rebuilt and the chart draws empty.
        dots_bg.clear();
        dots_bg_right.clear();
        dots_calorie.clear();
        dots_step.clear();
        dots_date.clear();

        if( datas_calorie!=null||datas_step!=null ){
            // A list set to null is drawn as an empty one, so the other line still shows.
            List<Float> datas_calorie = this.datas_calorie != null ? this.datas_calorie : new ArrayList<Float>();
            List<Float> datas_step = this.datas_step != null ? this.datas_step : new ArrayList<Float>();

            //获取画布的宽高
            final float canvasHeight = canvas.getHeight();
            final float canvasWidth = canvas.getWidth();
            // The margins leave 40dp on each side for the axis labels and 18dp at the bottom for
            // the date row.
            final float canvasTop = dpToPx(getContext(), 15);
            final float canvasRight = dpToPx(getContext(), 40);
            final float canvasBottom = dpToPx(getContext(), 18);
            final float canvasLeft = dpToPx(getContext(), 40);

            final float real_canvasHeight = canvasHeight - canvasTop - canvasBottom;
            final float real_canvasWidth = canvasWidth - canvasLeft - canvasRight;

            float MAX = 0, MIN = 0;

            try {
                // Collections.max throws on an empty list, and MAX then stays 0.
                MAX = Collections.max(datas_calorie);
            }catch (Exception e){ }
            // Rounds up to the next multiple of 50 strictly above the maximum: 120 gives 150, 150
            // gives 200 and 0 gives 50. If every value is -1, -1%50 is -1 in Java, so MAX becomes
            // -1 + 51 = 50.
            MAX += MAX%50==0 ? 50 : 50 - MAX%50;
            MIN = 0;

            //获取一个单元格的距离:
            final float lineSpace = (MAX - MIN) / (MAX/(MAX/5));
            //height是格子的数量
            final int lineCount = (int)(MAX/(MAX/5));
            //获取每个数据的宽度:
            final float lineWidth = real_canvasWidth/ datas_calorie.size();
            //获取一个格子的高度:
            final float lineHeight = real_canvasHeight/lineCount;

            //添加格子(左侧),x坐标不会变化:
            for(int i = lineCount; i >= 0; i--){
                // lineSpace is MAX/5, the value one row spans, and lineCount is five. The loop
                // runs i down from 5, so with MAX 150 the bottom edge (i=5) is labelled 0 and the
                // top (i=0) is labelled 150.
                Dot dot = new Dot(canvasLeft, i*lineHeight+canvasTop, (int)MAX-(int)(i*(MAX/5)));
                dot.setRight(canvasWidth - canvasRight);
                dots_bg.add(dot);
            }

            //添加小圆点:
            for (int i = 0; i < datas_calorie.size(); i++) {
                // A missing day is skipped, but later days keep their own index, so drawLines
                // joins the dots on either side across the gap.
                if(datas_calorie.get(i)!=-1){
                    // Centre of slot i, where each slot is real_canvasWidth / size wide.
                    final float x = (lineWidth * i) + lineWidth / 2 + canvasLeft;
                    // value/lineSpace counts rows up from the bottom edge. With MAX 150, a value
                    // of 60 sits two rows above the bottom.
                    final float y = canvasTop + real_canvasHeight - ((datas_calorie.get(i) - MIN) / lineSpace) * lineHeight;
                    dots_calorie.add(new Dot(x,y,datas_calorie.get(i)));
                }
            }

            try {
                // If the step list is empty, the right axis starts from 0 as the left one does.
                MAX = Collections.max(datas_step);
            }catch (Exception e){ MAX = 0; }
            // The step axis is rounded the same way on its own maximum: 8000 gives 8050, and each
            // row then spans 1610.
            MAX += MAX%50==0 ? 50 : 50 - MAX%50;
            MIN = 0;

            //获取一个单元格的距离:
            final float lineSpace2 = (MAX - MIN) / (MAX/(MAX/5));
            //height是格子的数量
            final int lineCount2 = (int)(MAX/(MAX/5));
            //获取每个数据的宽度:
            final float lineWidth2 = real_canvasWidth/ datas_step.size();
            //获取一个格子的高度:
            final float lineHeight2 = real_canvasHeight/lineCount2;

            //添加格子(右侧),x坐标不会变化:
            for(int i = lineCount2; i >= 0; i--){
                // These sit at the right margin and only give label positions. drawBackground
                // draws no lines for them.
                Dot dot = new Dot(canvasWidth - canvasRight, i*lineHeight2+canvasTop, (int)MAX-(int)(i*(MAX/5)));
                dot.setRight(canvasWidth - canvasRight);
                dots_bg_right.add(dot);
            }

            //添加小圆点:
            for (int i = 0; i < datas_step.size(); i++) {
                if(datas_step.get(i)!=-1){
                    // Step slots are sized from the step list's length, so they line up with the
                    // calorie dots only when both lists have the same size.
                    final float x = (lineWidth2 * i) + lineWidth2 / 2 + canvasLeft;
                    final float y = canvasTop + real_canvasHeight - ((datas_step.get(i) - MIN) / lineSpace2) * lineHeight2;
                    dots_step.add(new Dot(x, y, datas_step.get(i)));
                }
            }

            // Picks the first date, the last date and evenly stepped ones between them (a step of
            // at least 1). With 30 dates the indices are 0, 5, 10, 15, 20, 25, 29, and with 3 dates
            // 0, 1, 2. Each label sits under its own data slot.
            int index = 0;
            // Places at most seven date labels.
            for (int i = 0; i < 7; i++) {
                if(i==0){
                    index = 0;
                }else if(i==6){
                    index = datas_date.size()-1;
                }else{
                    index += Math.max(1, datas_date.size()/6);
                }
                // return leaves refreshDot entirely, not just this loop, so anything added after
                // this loop would be skipped for short date lists. With 3 dates, i=3 ends it after
                // indices 0, 1 and 2.
                if (i >= datas_date.size())
                    return;
                if (index >= datas_date.size())
                    return;
                // The slot width here comes from the date list's length. The y value equals the
                // full canvas height and is used as the text baseline.
                dots_date.add(new Dot((real_canvasWidth/datas_date.size()) * index + canvasLeft + (real_canvasWidth/datas_date.size())/2, real_canvasHeight+canvasTop+canvasBottom, datas_date.get(index)));
            }
        }
    }


    /**
     * 绘制背景
     */
    private void drawBackground(Canvas canvas){

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(dpToPx(getContext(), 1));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#19000000"));

        //绘制背景
        for(int i = 0; i < dots_bg.size(); i++)
            canvas.drawLine(dots_bg.get(i).getX(), dots_bg.get(i).getY(), dots_bg.get(i).getRight(), dots_bg.get(i).getY(), paint);

        // Left labels use the calorie line's colour so each axis matches its line.
        paint.setColor(Color.parseColor("#ffab1b"));
        paint.setTextSize(dpToPx(getContext(), 10));
        // RIGHT alignment at x-6dp ends each label just left of where its row starts. The +5dp
        // moves the baseline below the row line.
        paint.setTextAlign(Paint.Align.RIGHT);

        //绘制边边的Y轴:
        for(int i = 0; i < dots_bg.size(); i++)
            canvas.drawText(String.valueOf(dots_bg.get(i).getData()), dots_bg.get(i).getX()-dpToPx(getContext(), 6),  dots_bg.get(i).getY()+dpToPx(getContext(), 5), paint);

        // Right labels take the step line's colour and start 6dp right of the margin.
        paint.setColor(Color.parseColor("#fd694c"));
        paint.setTextAlign(Paint.Align.LEFT);

        //绘制边边的Y轴:
        for(int i = 0; i < dots_bg_right.size(); i++)
            canvas.drawText(String.valueOf(dots_bg_right.get(i).getData()), dots_bg_right.get(i).getX()+dpToPx(getContext(), 6),  dots_bg_right.get(i).getY()+dpToPx(getContext(), 5), paint);

        paint.setColor(Color.parseColor("#606060"));
        // The cast to Date holds because refreshDot fills dots_date only from datas_date.
        paint.setTextAlign(Paint.Align.CENTER);

        //绘制X轴:
        for (int i = 0; i < dots_date.size(); i++)
            canvas.drawText(((Date)dots_date.get(i).getData()).getMMddDate(), dots_date.get(i).getX(), dots_date.get(i).getY(), paint);


    }

    /**
     * 绘制折线图:
     */
    private void drawLines(Canvas canvas){

        //绘制折线:
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Each drawn circle has a radius of 1dp, while the lines are 2dp wide.
        paint.setStrokeWidth(dpToPx(getContext(), 2));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#ffab1b"));

        //绘制折线:
        for (int i = 0; i < dots_calorie.size()-1; i++) {
            // Joins each dot to the next one in the list, so n dots give n-1 segments and a single
            // dot gets none.
            canvas.drawLine(dots_calorie.get(i).getX(), dots_calorie.get(i).getY(), dots_calorie.get(i + 1).getX(), dots_calorie.get(i + 1).getY(), paint);
        }

        //绘制圆点
        for(int i = 0; i < dots_calorie.size(); i++)
            canvas.drawCircle(dots_calorie.get(i).getX(), dots_calorie.get(i).getY(), dpToPx(getContext(), 1), paint);


        //绘制折线:
        paint.setColor(Color.parseColor("#fd694c"));

        // Step lines are drawn after the calorie ones, so they cover them where the two cross.
        for (int i = 0; i < dots_step.size()-1; i++) {
            canvas.drawLine(dots_step.get(i).getX(), dots_step.get(i).getY(), dots_step.get(i + 1).getX(), dots_step.get(i + 1).getY(), paint);
        }
        //绘制圆点
        for(int i = 0; i < dots_step.size(); i++)
            canvas.drawCircle(dots_step.get(i).getX(), dots_step.get(i).getY(), dpToPx(getContext(), 1), paint);


    }

    /**
     * Nothing here requests a redraw; new values appear on the next onDraw. A null list is drawn
     * as empty.
     */
    public void setDatasCalorie(List<Float> datas){
        this.datas_calorie = datas;
    }

    public void setDatasStep(List<Float> datas){
        this.datas_step = datas;
    }

    /**
     * The length of this list sets the slot width used for the date labels.
     */
    public void setDatasDate(List<Date> datas){
        this.datas_date = datas;
    }

    public void clear(){
        // These lists are the caller's own objects, so the caller's lists are emptied too. If a
        // setter stored null, this throws NullPointerException.
        this.datas_calorie.clear();
        this.datas_step.clear();
        this.datas_date.clear();
        this.dots_calorie.clear();
        this.dots_step.clear();
        this.dots_date.clear();
        this.dots_bg.clear();
        this.dots_bg_right.clear();
    }
}
