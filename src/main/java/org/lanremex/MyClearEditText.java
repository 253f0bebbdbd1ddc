/*
 * An EditText that puts a clear icon in its right compound-drawable slot. A focus listener and a
 * text watcher both apply the same rule, focused and not empty. The touch handler empties the
 * field when a release lands on the icon.
 */
package org.lanremex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText with a clear icon on the right; it shows while the field has focus and text, and a tap
 * on it empties the field.
 */
public class MyClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {
	private Drawable mClearDrawable;

	public MyClearEditText(Context context, AttributeSet attrs) {
		// The two-argument super constructor is skipped in favour of passing editTextStyle, which
		// keeps the normal EditText look.
		super(context, attrs, android.R.attr.editTextStyle);
		mClearDrawable = getResources().getDrawable(R.drawable.gh_edit_text_delete);
		// Compound drawables set through setCompoundDrawables need bounds, so the icon gets its
		// intrinsic size here.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		setClearIconVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	private void setClearIconVisible(boolean visible) {
		// Slots 0, 1 and 3 (left, top, bottom) are passed back unchanged, so only the right-hand
		// icon is ever switched.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
				visible ? mClearDrawable : null, getCompoundDrawables()[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The icon is hit when x lies between the start of the right padding area, which includes
		// the icon, and the inner right padding. The slot must hold the icon, which means it is
		// currently visible.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()
				&& event.getX() < getWidth() - getPaddingRight()) {
			setText("");
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A focus change alone can show or hide the icon, for example when focus returns to a
		// field that already has text.
		setClearIconVisible(hasFocus && getText().length() > 0);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
		setClearIconVisible(hasFocus() && s.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
