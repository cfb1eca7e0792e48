/*
 * Progress bar that moves an external TextView so it stays centred over the current progress
 * point, clamped inside the bar. The TextView must use LinearLayout.LayoutParams, or the cast in
 * onDraw fails. The text is repositioned on every draw.
 */
package me.wellevex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TextProgressBar extends ProgressBar {

    private TextView progressText;

    public TextProgressBar(Context context) {
        super(context);
    }

    public TextProgressBar(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (progressText != null) {
            int progressWidth = getMeasuredWidth();
            int progressTextWidth = progressText.getMeasuredWidth();
            // Treats progress as a percentage and does not read the bar's max. For example, width
            // 400, progress 50 and text width 60 give 170. The result is then clamped to between 0
            // and the width minus the text width.
            int left = getProgress() * progressWidth / 100 - progressTextWidth / 2;
            if (left < 0) {
                left = 0;
            }
            if (left > progressWidth - progressTextWidth) {
                left = progressWidth - progressTextWidth;
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) progressText.getLayoutParams();
            lp.leftMargin = left;
            progressText.setLayoutParams(lp);
        }
    }

    public void setProgressText(TextView progressText) {
        this.progressText = progressText;
    }

}
