/*
 * Draws a pair of bars for each date, weight in the left half of each slot and fat in the right,
 * each scaled against its own axis, and grows them upward in a short animation. As in the line
 * chart, onDraw rebuilds dot positions in refreshDot and then paints the grid, the labels and the
 * bars from them. Every constructor calls aminShow, which starts run() on a worker thread. run()
 * steps the shared animation field from 1 toward 0 and calls postInvalidate after each step.
 * drawBar reads that field as the fraction of each bar still hidden, so 1 draws no height and 0
 * draws the full bar.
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

public class WeightBarChart extends BaseChart implements Runnable {

    private final String TAG = getClass().getSimpleName();

    /**
     * Raw values per slot, with -1 marking a missing day. The setters keep the caller's list
     * reference.
     */
    private List<Float> datas_weight = new ArrayList<>();
    private List<Float> datas_fat = new ArrayList<>();
    private List<String> datas_date = new ArrayList<>();

    private List<Dot> dots_weight = new ArrayList<>();
    private List<Dot> dots_fat = new ArrayList<>();
    private List<Dot> dots_date = new ArrayList<>();
    private List<Dot> dots_bg = new ArrayList<>();
    private List<Dot> dots_bg_right = new ArrayList<>();

    /**
     * Field initializers run after the super constructor, so getContext() is already available
     * here.
     */
    final float canvasTop = dpToPx(getContext(), 10);
    final float canvasRight = dpToPx(getContext(), 30);
    final float canvasBottom = dpToPx(getContext(), 18);
    final float canvasLeft = dpToPx(getContext(), 30);

    RectF mWeightBarRect;
    /**
     * This default is replaced on every refreshDot with a width derived from the date count.
     */
    float barSpace = dpToPx(getContext(), 3);
    /**
     * The share of each bar's height still hidden. It is written by the worker thread and read by
     * drawBar.
     */
    private float animation = 1;


    public WeightBarChart(Context context) {
        super(context);
        // Each constructed chart starts its grow-in animation immediately.
        aminShow();
    }

    public WeightBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        aminShow();
    }

    public WeightBarChart(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        aminShow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.e(TAG, "+++ ON DRAW +++");
        refreshDot(canvas);
        drawBackground(canvas);
        drawBar(canvas);
    }


    /**
     * 刷新点位
     */
    private void refreshDot(Canvas canvas){

        // Cleared so each frame starts from empty dot lists.
        dots_bg.clear();
        dots_bg_right.clear();
        dots_weight.clear();
        dots_fat.clear();
        dots_date.clear();

        if( datas_weight!=null||datas_fat!=null ){
            // A list set to null is drawn as an empty one, so the other bars still show.
            List<Float> datas_weight = this.datas_weight != null ? this.datas_weight : new ArrayList<Float>();
            List<Float> datas_fat = this.datas_fat != null ? this.datas_fat : new ArrayList<Float>();

            //获取画布的宽高
            final float canvasHeight = canvas.getHeight();
            final float canvasWidth = canvas.getWidth();

            final float real_canvasHeight = canvasHeight - canvasTop - canvasBottom;
            final float real_canvasWidth = canvasWidth - canvasLeft - canvasRight;

            // Each date slot is split into two halves, and a quarter of a half is used. For 600px
            // and 6 dates that is 600/12/4 = 12.5px.
            barSpace = real_canvasWidth/(datas_date.size()*2)/4;

            float MAX = 0, MIN = 0;

            try {
                // The maximum may include -1 markers. MIN is taken only from values of 0 and
                // above, so missing days don't pull the axis down. If no such value exists,
                // Collections.min throws and MIN stays 0.
                MAX = Collections.max(datas_weight);
                List<Float> temp = new ArrayList<>();
                for(Float f:datas_weight)
                    if(f>=0)temp.add(f);
                MIN = Collections.min(temp);
            }catch (Exception e){ }
            // Rounds up to the next multiple of 10 strictly above the maximum: both 72 and 70 give
            // 80.
            MAX += MAX%10==0 ? 10 : 10 - MAX%10;
            // 10 - MIN%10 - 10 equals -(MIN%10), so this rounds down: 63 gives 60 and 60 stays 60.
            // The result is then clamped at 0.
            MIN += MIN%10==0 ? 0 : 10 -MIN%10 - 10;
            if(MIN<0)
                MIN = 0;

            Log.i(TAG, "MAX:"+MAX+"MIN:"+MIN);

            //获取一个单元格的距离:
            final float lineSpace = (MAX - MIN) / (MAX/(MAX/5));
            //height是格子的数量
            final int lineCount = (int)(MAX/(MAX/5));
            //获取每个数据的宽度:
            final float lineWidth = real_canvasWidth/ datas_weight.size();
            //获取一个格子的高度:
            final float lineHeight = real_canvasHeight/lineCount;

            //添加格子(左侧),x坐标不会变化:
            for(int i = lineCount; i >= 0; i--){
                // Labels step by (MAX-MIN)/5 while the row count stays five. With MAX 80 and MIN
                // 60, the rows read 60, 64, 68, 72, 76 and 80, bottom first.
                Dot dot = new Dot(canvasLeft, canvasTop+i*lineHeight, (int)MAX-(int)(i*((MAX-MIN)/5)));
                dot.setRight(canvasLeft + real_canvasWidth);
                dots_bg.add(dot);
            }

            //添加小圆点:
            for (int i = 0; i < datas_weight.size(); i++) {
                if(datas_weight.get(i)!=-1){
                    final float x = canvasLeft + (lineWidth * i) + lineWidth / 2;
                    // lineSpace is (MAX-MIN)/5. With the axis from 60 to 80 it is 4, so a weight
                    // of 68 sits two rows above the bottom.
                    final float y = canvasTop + real_canvasHeight - ((datas_weight.get(i) - MIN) / lineSpace) * lineHeight;
                    dots_weight.add(new Dot(x,y,datas_weight.get(i)));
                }
            }

            try {
                // If the fat list is empty or all missing, the right axis starts from 0.
                MAX = Collections.max(datas_fat);
                List<Float> temp = new ArrayList<>();
                for(Float f:datas_fat)
                    if(f>=0)temp.add(f);
                MIN = Collections.min(temp);
            }catch (Exception e){ MAX = 0; MIN = 0; }
            // The fat axis uses steps of 5: a maximum of 24 gives 25, 25 gives 30, and a minimum
            // of 18 gives 15.
            MAX += MAX%5==0 ? 5 : 5 - MAX%5;
            MIN += MIN%5==0 ? 0 : 5 -MIN%5 - 5;
            if(MIN<0)
                MIN = 0;

            //获取一个单元格的距离:
            final float lineSpace2 = (MAX - MIN) / (MAX/(MAX/5));
            //height是格子的数量
            final int lineCount2 = (int)(MAX/(MAX/5));
            //获取每个数据的宽度:
            final float lineWidth2 = real_canvasWidth/ datas_fat.size();
            //获取一个格子的高度:
            final float lineHeight2 = real_canvasHeight/lineCount2;

            //添加格子(右侧),x坐标不会变化:
            for(int i = lineCount2; i >= 0; i--){
                // These only give right-hand label positions. drawBackground draws no lines for
                // them.
                Dot dot = new Dot(canvasWidth - canvasRight, canvasTop+i*lineHeight2, (int)MAX-(int)(i*((MAX-MIN)/5)));
                dot.setRight(canvasLeft + real_canvasWidth);
                dots_bg_right.add(dot);
            }

            //添加小圆点:
            for (int i = 0; i < datas_fat.size(); i++) {
                if(datas_fat.get(i)!=-1){
                    final float x = canvasLeft + (lineWidth2 * i) + lineWidth2 / 2;
                    final float y = canvasTop + real_canvasHeight - ((datas_fat.get(i) - MIN) / lineSpace2) * lineHeight2;
                    dots_fat.add(new Dot(x, y, datas_fat.get(i)));
                }
            }

            for (int i = 0; i < datas_date.size(); i++) {
                // One label per date, centred in its slot, with the baseline at the canvas's
                // bottom edge.
                dots_date.add(new Dot((real_canvasWidth/datas_date.size()) * i + canvasLeft + (real_canvasWidth/datas_date.size())/2, canvasTop+real_canvasHeight+canvasBottom,datas_date.get(i)));
            }
        }
    }


    /**
     * 绘制背景
     */
    private void drawBackground(Canvas canvas){

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.parseColor("#F2C280"));

        //绘制背景
        for(int i = 0; i < dots_bg.size(); i++)
            canvas.drawLine(dots_bg.get(i).getX(), dots_bg.get(i).getY(), dots_bg.get(i).getRight(), dots_bg.get(i).getY(), paint);

        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setTextSize(dpToPx(getContext(), 10));
        paint.setTextAlign(Paint.Align.RIGHT);

        //绘制边边的Y轴:
        for(int i = 0; i < dots_bg.size(); i++)
            canvas.drawText(String.valueOf(dots_bg.get(i).getData()), dots_bg.get(i).getX()-dpToPx(getContext(), 6),  dots_bg.get(i).getY()+dpToPx(getContext(), 4), paint);

        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setTextAlign(Paint.Align.LEFT);

        //绘制边边的Y轴:
        for(int i = 0; i < dots_bg_right.size(); i++)
            canvas.drawText(String.valueOf(dots_bg_right.get(i).getData()), dots_bg_right.get(i).getX()+dpToPx(getContext(), 6),  dots_bg_right.get(i).getY()+dpToPx(getContext(), 4), paint);

        paint.setColor(Color.parseColor("#724703"));
        // The cast to String holds because refreshDot fills dots_date only from datas_date.
        paint.setTextAlign(Paint.Align.CENTER);

        //绘制X轴:
        for (int i = 0; i < dots_date.size(); i++)
            canvas.drawText((String)dots_date.get(i).getData(), dots_date.get(i).getX(), dots_date.get(i).getY(), paint);

    }

    /**
     * 绘制条形图:
     */
    private void drawBar(Canvas canvas){

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(dpToPx(getContext(), 2));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#D54D5B"));

        //绘制条形:
        for (int i = 0; i < dots_weight.size(); i++) {
            // The weight bar spans barSpace to the left of the slot centre. Its top moves from the
            // bottom edge (animation 1) up to the dot (animation 0). With the dot at 100, the
            // bottom at 300 and animation 0.5, the top is at 200.
            mWeightBarRect = new RectF(dots_weight.get(i).getX()-barSpace,dots_weight.get(i).getY()+(getHeight()-canvasBottom - dots_weight.get(i).getY())*animation, dots_weight.get(i).getX(), getHeight()-canvasBottom);
            canvas.drawRect(mWeightBarRect,paint);
        }

        paint.setColor(Color.parseColor("#FECD4A"));

        //绘制条形:
        for (int i = 0; i < dots_fat.size(); i++) {
            // The fat bar spans barSpace to the right of the centre. Each bar is an eighth of a
            // date slot wide, so the pair fills the middle quarter of the slot.
            mWeightBarRect = new RectF(dots_fat.get(i).getX(),dots_fat.get(i).getY()+(getHeight()-canvasBottom - dots_fat.get(i).getY())*animation, dots_fat.get(i).getX()+barSpace, getHeight()-canvasBottom);
            canvas.drawRect(mWeightBarRect,paint);
        }
    }

    /**
     * Nothing here requests a redraw. A null list is drawn as empty.
     */
    public void setDatasWeight(List<Float> datas){
        this.datas_weight = datas;
    }

    public void setDatasFat(List<Float> datas){
        this.datas_fat = datas;
    }

    /**
     * The length of this list sets the bar width through barSpace, as well as the label slots.
     */
    public void setDatasDate(List<String> datas){
        this.datas_date = datas;
    }

    public void clear(){
        // This empties the caller's own lists. If a setter stored null, this throws
        // NullPointerException.
        this.datas_weight.clear();
        this.datas_fat.clear();
        this.datas_date.clear();
        this.dots_weight.clear();
        this.dots_fat.clear();
        this.dots_date.clear();
        this.dots_bg.clear();
        this.dots_bg_right.clear();
    }

    public void aminShow(){
        // Setting 0 shows full bars until the worker thread resets the field to 1. The 50ms sleep
        // blocks the calling thread, which in a constructor is the one creating the view.
        animation = 0;
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new Thread(this).start();
    }

    @Override
    public void run() {

        try{
            // Initialize the animation
            animation = 1;
            // Counts down by 0.04 every 10ms, about 25 steps or a quarter second. postInvalidate
            // is used because invalidate must not be called off the UI thread.
            while (animation > 0) {
                Thread.sleep(10);

                // Advance the animation
                animation = (float) (animation-0.04);
                // Request a redraw
                postInvalidate();
            }
        }catch(Exception e){
            // Restores the interrupt flag. The animation field keeps whatever value it had
            // reached.
            Thread.currentThread().interrupt();
        }
    }
}
