/*
 * Text view whose paint draws every glyph underlined and anti-aliased, set up the same way in each
 * constructor.
 */
package net.velnetro.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderLineTextView extends TextView {
	public UnderLineTextView(Context context)
	{
		super(context);
		// setFlags replaces all paint flags, so anti-aliasing is turned back on after it.
		this.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		this.getPaint().setAntiAlias(true);
	}
	
	public UnderLineTextView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
		this.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		this.getPaint().setAntiAlias(true);
	}
	
	public UnderLineTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		this.getPaint().setAntiAlias(true);
	}
}
