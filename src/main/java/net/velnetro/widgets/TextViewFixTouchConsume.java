/*
 * Provides a link movement method that acts only on touches over a ClickableSpan. On DOWN over a
 * link it selects the span, on UP it calls onClick, and in both cases it returns true. Elsewhere
 * it clears the selection, lets Touch handle scrolling, and returns false so the touch is not
 * consumed.
 */
package net.velnetro.widgets;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 链接可点击、但不吃掉其他触摸的文字：LocalLinkMovementMethod 只处理点在链接上的触摸，点在普通文字上
 * 交给父控件（如列表项的点击）。
 */
public class TextViewFixTouchConsume {

	/**
	 * 只处理链接上的触摸；不在链接上时返回 false，不消费事件。
	 */
	public static class LocalLinkMovementMethod extends LinkMovementMethod {
		/**
		 * One shared instance, made on the first getInstance call; it keeps no state per view.
		 */
		private static LocalLinkMovementMethod sInstance;

		public static LocalLinkMovementMethod getInstance()
		{
			if (sInstance == null)
				sInstance = new LocalLinkMovementMethod();
			return sInstance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
		{
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				// Turns view-relative touch coordinates into layout coordinates by removing the
				// padding and adding the scroll.
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
				Layout layout = widget.getLayout();
				ClickableSpan[] link = new ClickableSpan[0];
				if (layout != null) {
					int line = layout.getLineForVertical(y);
					int off = layout.getOffsetForHorizontal(line, x);
					// Only the first span found at this offset is used below; with no layout, no
					// link is found.
					link = buffer.getSpans(off, off, ClickableSpan.class);
				}
				if (link.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						link[0].onClick(widget);
					} else {
						Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
					}
					return true;
				}
				Selection.removeSelection(buffer);
				Touch.onTouchEvent(widget, buffer, event);
				// Touch may still scroll, but false lets the parent handle the event too.
				return false;
			}
			// Events other than DOWN and UP, such as MOVE or CANCEL, go to Touch, and its result
			// is returned.
			return Touch.onTouchEvent(widget, buffer, event);
		}
	}
}
