// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), written from MainActivity's calls:
// a FrameLayout holding a menu behind the activity's content, which slides right to show the menu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Only a left-hand menu. The library's setMode for a right or two-sided menu, its secondary menu
 * and its open and close listeners have no counterpart here.
 */
public class SlidingMenu extends FrameLayout {
    /** Touch mode: the menu opens by a swipe that starts at the left edge of the content. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** attachToActivity style: only the content view (below the title) slides. */
    public static final int SLIDING_CONTENT = 1;

    private View menu;
    private View content;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private float fadeDegree;
    private boolean open;

    private final int touchSlop;
    private final int edge;
    private float downX, downY, downOffset;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edge = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setShadowWidth(int width) {
        shadowWidth = width;
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
    }

    /** Width in px of the content that stays visible while the menu is open. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        if (menu != null) ((LayoutParams) menu.getLayoutParams()).rightMargin = offset;
    }

    /** How much the menu is darkened when it starts to show (0..1). */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /** Puts the activity's content view into this layout above the menu, in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored, so the content view always slides, as with the library's
        // SLIDING_CONTENT. With SLIDING_WINDOW the library slides the whole window decor, title
        // included.
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = parent.getChildAt(0);
        parent.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu layout behind the content. */
    public void setMenu(int layoutResId) {
        if (menu != null) removeView(menu);
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = behindOffset;
        addView(menu, 0, params);
        menu.setVisibility(open ? VISIBLE : INVISIBLE);
    }

    public void toggle(boolean animate) {
        show(!open, animate);
    }

    private float openX() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private void show(boolean open, boolean animate) {
        this.open = open;
        if (menu != null && open) menu.setVisibility(VISIBLE);
        if (content == null) return;
        content.animate().cancel();
        float x = open ? openX() : 0;
        if (animate) {
            content.animate().translationX(x).setDuration(250).withEndAction(new Runnable() {
                public void run() {
                    hideMenuIfClosed();
                }
            });
        } else {
            content.setTranslationX(x);
            hideMenuIfClosed();
        }
    }

    private void hideMenuIfClosed() {
        if (menu != null && !open) menu.setVisibility(INVISIBLE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (content != null && open) content.setTranslationX(openX());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (content == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = content.getTranslationX();
                dragging = false;
                // While the menu is open, the visible strip of content only closes it.
                return open && downX >= downOffset;
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
        }
        return false;
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        // Any touch mode other than TOUCHMODE_MARGIN stops the menu opening by swipe. The
        // library's TOUCHMODE_FULLSCREEN opens it from anywhere on the content.
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
                && (open ? dx < 0 : dx > 0 && touchModeAbove == TOUCHMODE_MARGIN && downX <= edge)) {
            dragging = true;
            if (menu != null) menu.setVisibility(VISIBLE);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (content == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return open && downX >= downOffset || !open && touchModeAbove == TOUCHMODE_MARGIN && downX <= edge;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(ev)) {
                    content.setTranslationX(Math.max(0, Math.min(openX(), downOffset + ev.getX() - downX)));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) show(content.getTranslationX() > openX() / 2, true);
                else if (open) show(false, true);
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) show(open, true);
                dragging = false;
                return true;
        }
        return false;
    }

    /** Draws the fade over the menu and the shadow along the content's left edge. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (content == null) return;
        float x = content.getTranslationX();
        if (x <= 0) return;
        float shown = openX() > 0 ? x / openX() : 1;
        int fade = (int) (255 * fadeDegree * (1 - shown));
        if (fade > 0) {
            canvas.save();
            canvas.clipRect(0, 0, x, getHeight());
            canvas.drawColor(Color.argb(fade, 0, 0, 0));
            canvas.restore();
        }
        if (shadow != null && shadowWidth > 0) {
            shadow.setBounds((int) x - shadowWidth, 0, (int) x, getHeight());
            shadow.draw(canvas);
        }
    }
}
