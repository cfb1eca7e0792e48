// Stand-in for the SwipeListView library (com.fortysevendeg.swipelistview.SwipeListView), written from the app's use:
// a ListView whose rows have a front view over a back view; a swipe to the left slides the front aside to show the back.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The ids of a row's front and back views come from the layout attributes swipeFrontView and
 * swipeBackView (res-auto). A tap on a front view (the whole row if none is given) reaches
 * onClickFrontView(position). One row at a time is open; a change of the data closes it.
 */
public class SwipeListView extends ListView {
    private int frontId;
    private int backId;
    private BaseSwipeListViewListener listener;
    private int openedPosition = INVALID_POSITION;

    private final int touchSlop;
    private float downX, downY, swipeBase;
    private int swipePosition = INVALID_POSITION;
    private View swipeFront;
    private boolean swiping;

    private final OnClickListener frontClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getPositionForView(v);
            if (listener != null && position != INVALID_POSITION) {
                // Only onClickFrontView is ever called. The library's listener also receives
                // onOpened, onClosed, onClickBackView and more.
                listener.onClickFrontView(position - getHeaderViewsCount());
            }
        }
    };

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Attributes are matched by name alone. The library reads them through its declared
        // styleable, along with others such as swipeOffsetLeft, swipeMode and swipeAnimationTime,
        // which this stub ignores.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("swipeFrontView".equals(attrs.getAttributeName(i))) frontId = attrs.getAttributeResourceValue(i, 0);
            if ("swipeBackView".equals(attrs.getAttributeName(i))) backId = attrs.getAttributeResourceValue(i, 0);
        }
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        openedPosition = INVALID_POSITION;
        if (adapter != null) {
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    openedPosition = INVALID_POSITION;
                }

                @Override
                public void onInvalidated() {
                    openedPosition = INVALID_POSITION;
                }
            });
        }
    }

    /** Wires the taps of the shown rows and puts their front views where their open state says. */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            View front = frontId != 0 ? row.findViewById(frontId) : null;
            (front != null ? front : row).setOnClickListener(frontClick);
            if (front != null && swipeFront != front) {
                front.animate().cancel();
                front.setTranslationX(getFirstVisiblePosition() + i == openedPosition ? -openWidth(row, front) : 0);
            }
        }
    }

    /** How far the front slides left to show the back view's content (e.g. a right-aligned button). */
    private int openWidth(View row, View front) {
        // The library sets this distance with swipeOffsetLeft. Here it is measured from the back
        // view's leftmost child to the front view's right edge.
        View back = backId != 0 ? row.findViewById(backId) : null;
        if (back == null) return 0;
        int left = back.getLeft();
        if (back instanceof ViewGroup && ((ViewGroup) back).getChildCount() > 0) {
            left = back.getRight();
            for (int i = 0; i < ((ViewGroup) back).getChildCount(); i++) {
                left = Math.min(left, back.getLeft() + ((ViewGroup) back).getChildAt(i).getLeft());
            }
        }
        return Math.max(0, Math.min(front.getWidth(), front.getRight() - left));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            swipeFront = null;
            swipePosition = pointToPosition((int) downX, (int) downY);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) return true;
        return super.onInterceptTouchEvent(ev);
    }

    private boolean startSwipe(MotionEvent ev) {
        if (swiping || swipePosition == INVALID_POSITION || frontId == 0) return swiping;
        float dx = ev.getX() - downX;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) return false;
        View row = getChildAt(swipePosition - getFirstVisiblePosition());
        View front = row == null ? null : row.findViewById(frontId);
        if (front == null || openWidth(row, front) == 0) return false;
        swiping = true;
        swipeFront = front;
        swipeBase = front.getTranslationX();
        getParent().requestDisallowInterceptTouchEvent(true);
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swiping && !(ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev))) return super.onTouchEvent(ev);
        View row = getChildAt(swipePosition - getFirstVisiblePosition());
        int width = row == null ? 0 : openWidth(row, swipeFront);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                swipeFront.setTranslationX(Math.max(-width, Math.min(0, swipeBase + ev.getX() - downX)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean open = width > 0 && swipeFront.getTranslationX() < -width / 2f;
                int previous = openedPosition;
                openedPosition = open ? swipePosition : (previous == swipePosition ? INVALID_POSITION : previous);
                // A fixed 200 ms, where the library uses swipeAnimationTime.
                swipeFront.animate().translationX(open ? -width : 0).setDuration(200);
                if (open && previous != INVALID_POSITION && previous != swipePosition) closeRow(previous);
                swiping = false;
                swipeFront = null;
                break;
        }
        return true;
    }

    private void closeRow(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        View front = row == null ? null : row.findViewById(frontId);
        if (front != null) front.animate().translationX(0).setDuration(200);
    }
}
