/*
 * A two-handle swipe control for an incoming call. A touch down picks a handle, moves shift it
 * within the view, and the release decides whether it fired. The listener is called after the view
 * has already reset to both handles at rest.
 */
package org.lanremex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动接听: the answer handle sits on the left and the decline handle on the right. Dragging one
 * across the middle towards the other side and letting go triggers it; a shorter drag slides it back.
 */
public class LanremexSliders extends View {

	public interface LanremexSliderTriggered {
		void onAnswerTriggered();
		void onHangupTriggered();
	}

	private LanremexSliderTriggered listener;
	private final Drawable answerHandle, declineHandle;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 0 none, 1 answer handle, 2 decline handle */
	private int dragging;
	private float downX, offset;

	public LanremexSliders(Context context, AttributeSet attrs) {
		super(context, attrs);
		answerHandle = getResources().getDrawable(R.drawable.slider_left);
		declineHandle = getResources().getDrawable(R.drawable.slider_right);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTriggerListener(LanremexSliderTriggered listener) {
		this.listener = listener;
	}

	/**
	 * A handle is half the view's width, or twice its height if that is smaller. For a 600×100
	 * view the width is min(300, 200) = 200, which leaves 400 px of travel.
	 */
	private int handleWidth() {
		return Math.min(getWidth() / 2, getHeight() * 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int hw = handleWidth(), h = getHeight();
		// The decline handle's offset is never positive, so adding it moves that handle left from
		// its resting place at the right edge.
		int left = (int) (dragging == 1 ? offset : 0);
		int right = getWidth() - hw + (int) (dragging == 2 ? offset : 0);
		textPaint.setTextSize(h * 0.35f);
		// This baseline puts the middle of the text at half the view's height; ascent is negative,
		// so subtracting it pushes the baseline down.
		float textY = (h - textPaint.ascent() - textPaint.descent()) / 2;
		// While one handle is being dragged the other is not drawn, so the moving handle never
		// overlaps it.
		if (dragging != 2) {
			answerHandle.setBounds(left, 0, left + hw, h);
			answerHandle.draw(canvas);
			canvas.drawText("接听", left + hw / 2f, textY, textPaint);
		}
		if (dragging != 1) {
			declineHandle.setBounds(right, 0, right + hw, h);
			declineHandle.draw(canvas);
			canvas.drawText("拒接", right + hw / 2f, textY, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int hw = handleWidth(), travel = getWidth() - hw;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			offset = 0;
			// A touch counts only if it starts on a handle's resting area. Otherwise dragging
			// stays 0, false is returned, and the view receives no more of that gesture.
			dragging = downX < hw ? 1 : downX > getWidth() - hw ? 2 : 0;
			return dragging != 0;
		case MotionEvent.ACTION_MOVE:
			if (dragging == 1)
				offset = Math.max(0, Math.min(travel, event.getX() - downX));
			else if (dragging == 2)
				offset = Math.min(0, Math.max(-travel, event.getX() - downX));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a release fires, and only past half the travel. With 400 px of travel an offset
			// above 200 fires. A CANCEL always slides back.
			boolean triggered = event.getAction() == MotionEvent.ACTION_UP && Math.abs(offset) > travel / 2f;
			int which = dragging;
			// The state is cleared and a redraw is queued before the listener runs, so the view is
			// already back at rest whatever the listener does.
			dragging = 0;
			offset = 0;
			invalidate();
			if (triggered && listener != null) {
				if (which == 1)
					listener.onAnswerTriggered();
				else if (which == 2)
					listener.onHangupTriggered();
			}
			return true;
		}
		return false;
	}
}
