/*
 * Base View for the chart widgets; it passes the three standard View constructors through and adds
 * a dp-to-pixel helper.
 */
package me.wellevex.androidcharts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 图表基类：各图表共用的 dp 换算。
 */
public abstract class BaseChart extends View {

    public BaseChart(Context context) {
        super(context);
    }

    public BaseChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * dp 转 px，按屏幕密度换算。
     */
    protected float dpToPx(Context context, float dp) {
        // Uses the given context's display metrics, e.g. 10 dp at density 2.0 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
