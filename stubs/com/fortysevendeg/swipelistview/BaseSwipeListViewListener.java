// Stand-in for the SwipeListView library's listener base (com.fortysevendeg.swipelistview.BaseSwipeListViewListener).
package com.fortysevendeg.swipelistview;

/** Callbacks of a SwipeListView; override what is needed. */
public class BaseSwipeListViewListener {
    /** A tap on the front view of the row at that adapter position. */
    public void onClickFrontView(int position) {
    }
}
