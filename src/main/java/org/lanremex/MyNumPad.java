/*
 * Numeric keypad view that inflates its own layout, types into an EditText supplied from outside,
 * and handles erase and two animated panel switches. The host must call setEditText and then
 * initDigit. initDigit hooks the field's touch and text listeners and hands the same field to
 * every MyDigit found anywhere under the pad. The erase and switch buttons all route through the
 * shared onClick and onLongClick handlers.
 */
package org.lanremex;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;

public class MyNumPad extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {
	/**
	 * Target field; null until setEditText, so initDigit and the erase handlers must not run
	 * before it is set.
	 */
	private EditText editText;
	private Button btn_erase;
	private Button btn_switch_numpad_left;
	private Button btn_switch_numpad_right;

	private LinearLayout layout_switch_left;
	private LinearLayout layout_switch_right;
	private LinearLayout layout_number;
	/**
	 * True while the left switch panel is shown; each switch method acts only from its matching
	 * state and then flips it, so a repeated tap does not replay the animation.
	 */
	private boolean isSwitchButtonLeft = true;
	
	public void setEditText(EditText editText) {
		this.editText = editText;
	}

	public MyNumPad(Context context) {
		this(context, null);
	}

	public MyNumPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.lanremex_numpad, this);
		init();
	}

	private void init() {
		btn_erase = (Button) findViewById(R.id.btn_Erase);
		btn_switch_numpad_left = (Button) findViewById(R.id.btn_switch_numpad_left);
		btn_switch_numpad_right = (Button) findViewById(R.id.btn_switch_numpad_right);

		layout_switch_left = (LinearLayout) findViewById(R.id.layout_numpad_switch_left);
		layout_switch_right = (LinearLayout) findViewById(R.id.layout_numpad_switch_right);
		layout_number = (LinearLayout) findViewById(R.id.layout_numpad_number);

		btn_erase.setOnClickListener(this);
		btn_erase.setOnLongClickListener(this);

		btn_switch_numpad_left.setOnClickListener(this);
		btn_switch_numpad_right.setOnClickListener(this);
	}

	/**
	 * Must be called after setEditText, since every step here dereferences editText; a second call
	 * adds another text watcher.
	 */
	public void initDigit() {

		// 触摸时临时关闭输入类型, 不弹出系统软键盘
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Setting TYPE_NULL for the length of the event lets the field still move its
				// cursor on touch without the system soft keyboard popping up; the original type
				// is restored right after. Returning true consumes the event.
				final int inType = editText.getInputType();
				editText.setInputType(InputType.TYPE_NULL);
				editText.onTouchEvent(event);
				editText.setInputType(inType);
				return true;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				editText.setSelection(s.length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				

			}
		});

		for (MyDigit digit : retrieveChildren(this, MyDigit.class)) {
			digit.setEditText(this.editText);
		}
	}

	/**
	 * Depth-first walk that collects matching leaf views in layout order; a ViewGroup is only
	 * descended into, never added itself, even if it is an instance of clazz. An empty group
	 * yields an empty collection.
	 */
	private final <T> Collection<T> retrieveChildren(ViewGroup viewGroup,
			Class<T> clazz) {
		Collection<T> views = new ArrayList<T>();
		for (int i = 0; i < viewGroup.getChildCount(); ++i) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				views.addAll(retrieveChildren((ViewGroup) child, clazz));
			} else if (clazz.isInstance(child)) {
				views.add(clazz.cast(child));
			}
		}
		return views;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_Erase:
			deleteEditText();
			break;
		case R.id.btn_switch_numpad_left:
			switchNumpadToLeft();
			break;
		case R.id.btn_switch_numpad_right:
			switchNumpadToRight();
			break;
		}

	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.btn_Erase:
			editText.setText("");
			break;
		}
		return true;
	}

	/**
	 * Drops the last character, for example "123" becomes "12"; an empty field is left unchanged.
	 * Setting the text fires the watcher, which puts the cursor back at the end.
	 */
	private void deleteEditText() {
		String inputtext = editText.getText().toString();
		if (inputtext.length() > 0) {
			inputtext = inputtext.substring(0, inputtext.length() - 1);
			editText.setText(inputtext);
		}
	}

	/**
	 * Hides the left panel, shows the right one, and slides both panels and the number block right
	 * to left; switchNumpadToRight mirrors this.
	 */
	private void switchNumpadToLeft() {
		if (isSwitchButtonLeft) {
			this.layout_switch_left.setVisibility(View.GONE);
			this.layout_switch_right.setVisibility(View.VISIBLE);

			this.layout_switch_left
					.startAnimation(AnimationUtils.loadAnimation(
							this.getContext(), R.anim.slide_out_right_to_left));
			this.layout_switch_right.startAnimation(AnimationUtils
					.loadAnimation(this.getContext(),
							R.anim.slide_in_right_to_left));
			this.layout_number.startAnimation(AnimationUtils.loadAnimation(
					this.getContext(), R.anim.anim_numpad_number_right_to_left));
			isSwitchButtonLeft = false;
		}
	}

	private void switchNumpadToRight() {
		if (!isSwitchButtonLeft) {
			this.layout_switch_left.setVisibility(View.VISIBLE);
			this.layout_switch_right.setVisibility(View.GONE);

			this.layout_switch_left
					.startAnimation(AnimationUtils.loadAnimation(
							this.getContext(), R.anim.slide_in_left_to_right));
			this.layout_switch_right.startAnimation(AnimationUtils
					.loadAnimation(this.getContext(),
							R.anim.slide_out_left_to_right));
			this.layout_number.startAnimation(AnimationUtils.loadAnimation(
					this.getContext(), R.anim.anim_numpad_number_left_to_right));
			isSwitchButtonLeft = true;
		}
	}
}
