/*
 * A LinearLayout that forwards every size change to one listener, after the normal size handling
 * has run.
 */
package org.lanremex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports its size changes, e.g. when the soft keyboard opens or closes.
 */
public class ResizeLinearLayout extends LinearLayout {
	private OnResizeListener listener;

	public interface OnResizeListener {
		void onResize(int width, int height, int old_width, int old_height);
	}

	public ResizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// On the first layout the old width and height are both 0.
		if (listener != null)
			listener.onResize(w, h, oldw, oldh);
	}
}
