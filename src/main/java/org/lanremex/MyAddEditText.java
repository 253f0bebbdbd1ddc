/*
 * An EditText that shows an add icon as its right compound drawable, taken from the layout or from
 * a default resource.
 */
package org.lanremex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class MyAddEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {
	private Drawable mAddDrawable;
	
	public MyAddEditText(Context context) {
		super(context);
	}
	
	public MyAddEditText(Context context, AttributeSet attrs) {
			this(context, attrs, android.R.attr.editTextStyle);
	}

	public MyAddEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only the attribute constructors run init; the single-argument one leaves mAddDrawable
		// null.
		init();
	}
	
	public Drawable getDrawable() {
		return mAddDrawable;
	}
	
	private void init() {
		// Index 2 of getCompoundDrawables is the right drawable; the order is left, top, right,
		// bottom.
		mAddDrawable = getCompoundDrawables()[2];
		// 获取EditText的DrawableRight,假如没有设置我们就使用默认的图片
		if (mAddDrawable == null) {
			mAddDrawable = getResources().getDrawable(R.drawable.gh_edit_text_add);
		}
		
		// setCompoundDrawables draws with the drawable's own bounds, so without this the icon
		// would have zero size.
		mAddDrawable.setBounds(0, 0, mAddDrawable.getIntrinsicWidth(),
				mAddDrawable.getIntrinsicHeight());
		// 设置图片
		setIconVisible(true);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}
	
	protected void setIconVisible(boolean visible) {
		// Keeps the left, top and bottom drawables and only replaces the right one.
		Drawable right = visible ? mAddDrawable : null;
		// 设置图片
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
}
