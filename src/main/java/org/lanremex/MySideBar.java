/*
 * A vertical index bar of letters. The drawn list and the touch mapping both use the same fallback
 * list, so the cell a finger is in always matches the letter drawn there. The chosen letter is
 * highlighted and reported. The optional TextView shows it until the finger lifts.
 */
package org.lanremex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * 字母索引条: the sort letters top to bottom; touching or sliding over one reports it to the
 * listener and shows it in the dialog text view until the finger lifts.
 */
public class MySideBar extends View {
	private static final List<String> ALL_LETTERS = Arrays.asList("#", "A", "B", "C", "D", "E",
			"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z");

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener listener;
	/**
	 * This holds the caller's own list, not a copy, so later changes to that list show up at the
	 * next draw or touch.
	 */
	private List<String> letters = ALL_LETTERS;
	private String choosedLetter;
	private TextView dialog;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MySideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	public void setTextView(TextView dialog) {
		this.dialog = dialog;
	}

	/** Shows only these letters (the caller's list, read at each draw and touch); null or empty shows "#" and A-Z. */
	public void setDisplayLetters(List<String> displayLetters) {
		letters = displayLetters;
		invalidate();
	}

	private List<String> letters() {
		return letters == null || letters.isEmpty() ? ALL_LETTERS : letters;
	}

	/** Marks the letter of the section now at the top of the list. */
	public void setChoosedLetter(String letter) {
		// This compare handles null, and a redraw is queued only when the mark actually changes.
		if (letter == null ? choosedLetter != null : !letter.equals(choosedLetter)) {
			choosedLetter = letter;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<String> letters = letters();
		int count = letters.size();
		// The height is split evenly among the letters. Text is 80% of a cell, capped at 14sp.
		// With a 540 px bar and 27 letters, each cell is 20 px and the text is at most 16 px.
		float cell = (float) getHeight() / count;
		paint.setTextSize(Math.min(cell * 0.8f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
		for (int i = 0; i < count; i++) {
			String letter = letters.get(i);
			boolean chosen = letter.equals(choosedLetter);
			paint.setColor(chosen ? Color.rgb(0x25, 0x9b, 0x23) : Color.DKGRAY);
			paint.setFakeBoldText(chosen);
			// Each letter's baseline is placed so the text is centred vertically in its own cell.
			canvas.drawText(letter, getWidth() / 2f, cell * i + (cell - paint.ascent() - paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// On release or cancel the highlight background and the dialog are cleared. The chosen
		// letter stays marked.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setBackgroundColor(Color.TRANSPARENT);
			if (dialog != null)
				dialog.setVisibility(View.INVISIBLE);
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN)
			setBackgroundColor(0x22000000);
		List<String> letters = letters();
		// The touch y is mapped to a cell. With y = 100 on a 540 px bar of 27 letters, index = 5,
		// which is "E" in the full list. A finger dragged above or below the bar gives an
		// out-of-range index and is ignored.
		int index = (int) (event.getY() / getHeight() * letters.size());
		if (index >= 0 && index < letters.size()) {
			String letter = letters.get(index);
			// A touch down always reports its letter, even the one already chosen. A move reports
			// only when the letter changes.
			if (action == MotionEvent.ACTION_DOWN || !letter.equals(choosedLetter)) {
				setChoosedLetter(letter);
				if (listener != null)
					listener.onTouchingLetterChanged(letter);
				if (dialog != null) {
					dialog.setText(letter);
					dialog.setVisibility(View.VISIBLE);
				}
			}
		}
		return true;
	}
}
