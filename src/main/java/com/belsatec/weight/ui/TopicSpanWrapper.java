/*
 * Base span that only restyles its text and clears the view's tap highlight; all tap behaviour is
 * left to subclasses.
 */
package com.belsatec.weight.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.widget.TextView;

/**
 * Marks a "#topic#" or "@nickname" at the start of a post or comment text: link colour, no
 * underline, and no highlight block on the text view when tapped. Subclasses say what a tap does
 * in onClick. Taps reach the span only when the text view has a link movement method, which this
 * class leaves to the caller.
 */
public abstract class TopicSpanWrapper extends ClickableSpan {

	public TopicSpanWrapper(Context context, TextView textView) {
		// Set on the whole TextView, so it also removes the highlight for every other span in that
		// view.
		textView.setHighlightColor(Color.TRANSPARENT);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(ds.linkColor);
		ds.setUnderlineText(false);
	}
}
