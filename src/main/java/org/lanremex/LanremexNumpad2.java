/*
 * Compound numeric keypad grid, inflated from its own layout, that hands one shared TextView to
 * every MyDigit inside it. Callers must call setNumberText before initDigits, since initDigits
 * copies only whatever reference is held at that moment.
 */
package org.lanremex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

public class LanremexNumpad2 extends GridLayout {
	private TextView numberText;
	
	public LanremexNumpad2(Context context) {
		this(context, null);
	}

	public LanremexNumpad2(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.lanremex_numpad2, this);
	}
	
	public void setNumberText(TextView textView) {
		this.numberText = textView;
    }
	
	public void initDigits() {
		for (MyDigit digit : retrieveChildren(this, MyDigit.class)) {
			digit.setNumberText(this.numberText);
		}
	}
	
	/**
	 * Depth-first walk that collects matching leaf views; any ViewGroup is descended into rather
	 * than tested, so a matching type that is itself a ViewGroup is never collected.
	 */
	private final <T> Collection<T> retrieveChildren(ViewGroup parent, Class<T> filterType) {
		Collection<T> views = new ArrayList<T>();
		for (int i = 0; i < parent.getChildCount(); ++i) {
			View view = parent.getChildAt(i);
			if (view instanceof ViewGroup) {
				views.addAll(retrieveChildren((ViewGroup) view, filterType));
			} else if (filterType.isInstance(view)) {
				views.add(filterType.cast(view));
			}
		}
		return views;
    }
	
}
