/*
 * A CheckBox whose button is two code-built circles, chosen by the checked state.
 */
package org.lanremex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 圆形复选框: the box is a circle, green filled when checked and a grey ring when not.
 */
public class RoundCheckBox extends CheckBox {

	public RoundCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The 22 dp size is converted to pixels. At density 3 it is 66 px, which makes the ring 66
		// / 11 = 6 px wide.
		int size = (int) (22 * getResources().getDisplayMetrics().density);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_checked }, circle(size, Color.rgb(0x25, 0x9b, 0x23)));
		// StateListDrawable uses the first state that matches, and the empty state set matches
		// everything. The checked state must therefore be added first.
		states.addState(new int[0], circle(size, Color.TRANSPARENT));
		setButtonDrawable(states);
	}

	private GradientDrawable circle(int size, int fill) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setSize(size, size);
		d.setColor(fill);
		// The stroke has the same colour as the fill, except on the transparent circle, where a
		// grey ring is the only visible part.
		d.setStroke(Math.max(1, size / 11), fill == Color.TRANSPARENT ? Color.GRAY : fill);
		return d;
	}
}
