/*
 * Provides a slide control for an incoming call: a button dragged sideways along a track. The
 * button's own touch handler moves it by the raw finger delta and clamps it to bounds read on the
 * first touch. Reaching the left limit fires onHangupTriggered and reaching the right limit fires
 * onAnswerTriggered, and release or cancel snaps the button back. The answer and hangup flags are
 * never cleared here, so each callback fires at most once per panel, and setListener must be
 * called before a drag reaches a limit.
 */
package org.lanremex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class LanremexAnswerAndHangupPanel extends RelativeLayout implements View.OnTouchListener {
	
	private ImageView ivAnswerPanel;
	private Button btn_answer_hangup;
	
	/**
	 * Bounds the button returns to on ACTION_UP or ACTION_CANCEL.
	 */
	private int originalL, originalT, originalR, originalB;
	private int maxL, maxR, maxT, maxB;
	
	private int lastX, lastY;
	private boolean firstTouch = true;
	
	public interface LanremexIncomingTriggered {
		public void onAnswerTriggered();
		public void onHangupTriggered();
	}
	
	private LanremexIncomingTriggered listener;
	
	private boolean answer = false;
	private boolean hangup = false;
	
	public LanremexAnswerAndHangupPanel(Context context) {
		this(context, null);
	}

	public LanremexAnswerAndHangupPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.lanremex_answer_hangup_panel, this);
		
		init();
		
	}
	
	public LanremexAnswerAndHangupPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.lanremex_answer_hangup_panel, this);
		init();
	}
	
	private void init() {
		ivAnswerPanel = (ImageView)findViewById(R.id.iv_incomingcall_answer_hangup_panel);
		btn_answer_hangup = (Button)findViewById(R.id.btn_incomingcall_answer_hangup);
		btn_answer_hangup.setOnTouchListener(this);
	}
	
	private void initButtonBounds() {
		originalL = btn_answer_hangup.getLeft();
		originalT = btn_answer_hangup.getTop();
		originalR = btn_answer_hangup.getRight();
		originalB = btn_answer_hangup.getBottom();
		
		// With a panel from 0 to 600 and an 80 px button, the left edge stops at 80 and the right
		// edge at 520, while top and bottom stay fixed, so the button only moves sideways.
		maxL = ivAnswerPanel.getLeft() + btn_answer_hangup.getWidth();
		maxR = ivAnswerPanel.getRight() - btn_answer_hangup.getWidth();
		maxT = originalT;
		maxB = originalB;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// Bounds are read on the first touch rather than in init, because view positions are only
		// set once layout has run.
		if (firstTouch) {
			initButtonBounds();
			firstTouch = false;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			lastX = (int)event.getRawX();
            lastY = (int)event.getRawY();
            break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Raw screen coordinates are used, since coordinates relative to the button would
			// shift as the button itself moves.
			int dx = (int)event.getRawX() - lastX;
			int dy = (int)event.getRawY() - lastY;
			
			int left = v.getLeft() + dx;
			int top = v.getTop() + dy;
			int right = v.getRight() + dx;
			int bottom = v.getBottom() + dy;
			if(left < maxL){
				left = maxL;
				right = left + v.getWidth();
				if (!hangup) {
					listener.onHangupTriggered();
					hangup = true;
				}
			}
			if(top < maxT){
				top = maxT;
				bottom = top + v.getHeight();
			}
			
			if(right > maxR){
				right = maxR;
				left = right - v.getWidth();
				if (!answer) {
					listener.onAnswerTriggered();
					answer = true;
				}
			}
			if(bottom > maxB){
				bottom = maxB;
				top = bottom - v.getHeight();
			}
			v.layout(left, top, right, bottom);
			
			lastX = (int)event.getRawX();
	        lastY = (int)event.getRawY();
	        break;
		}
		case MotionEvent.ACTION_CANCEL: {
			v.layout(originalL, originalT, originalR, originalB);
			break;
		}
		case MotionEvent.ACTION_UP: {
			v.layout(originalL, originalT, originalR, originalB);
			break;
		}
		}
		
		// Returning false lets the button's own touch handling run after this listener.
		return false;
	}
	
	public void setListener(LanremexIncomingTriggered l) {
		listener = l;
	}
	
}
