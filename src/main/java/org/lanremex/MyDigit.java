/*
 * One dialpad key whose text is its view tag. A click appends the tag to an EditText, or to a
 * TextView once setNumberText is called. When the play_dtmf attribute allows, the click first
 * plays a DTMF tone and sends it on an active call. Long-pressing 0 or * appends + or , instead.
 */
package org.lanremex;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.lanremex.core.LanremexCore;

/**
 * 拨号键盘的一个键
 */
public class MyDigit extends Button implements View.OnClickListener, View.OnLongClickListener {
	private String tag; 
	private char mKeyCode; 
	
	/**
	 * Holds the most recently constructed key while it is on a screen, not one per keypad.
	 */
	private static MyDigit instance; 

	private EditText editText;
	private boolean mPlayDtmf;// 是否可以播放音频
	
	private TextView numberText;
	private int mode = 0; // 0：输入到editText   1：输入到numberText

	public MyDigit(Context context) {   
		this(context, null);   
	}  

	public MyDigit(Context context, AttributeSet attrs) {   
		super(context, attrs);   
		
		instance = this; 
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Numpad);

		// 是否播放音频 0 NO , 1 是
		mPlayDtmf = (1 == a.getInt(R.styleable.Numpad_play_dtmf, 1));

		a.recycle();

		setOnClickListener(this);  

		// The tag must be set in the layout, otherwise getTag() is null and this throws; its first
		// character is the DTMF key code.
		tag = getTag().toString(); 

		mKeyCode = tag.charAt(0);

		if (tag.equals("0") || tag.equals("*")) {   
			setOnLongClickListener(this);
		}
	}

	public static MyDigit getInstance() {
		return instance;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A key that leaves its screen is not kept, nor the screen with it.
		if (instance == this) instance = null;
	}

	public void setEditText(EditText editText) {
		this.editText = editText;
	}
	
	public void setNumberText(TextView numberText) {
		this.numberText = numberText; 
		// Switches input to numberText for good; mode 0 needs setEditText to have been called
		// first.
		this.mode = 1; 
	}
	
	/**
	 * 显示键盘数字
	 * @param str
	 */
	private void input(String str) {
		if (mode == 0) {
			String text = editText.getText().toString() + str;
			editText.setText(text);
		} else {
			String text = numberText.getText().toString() + str;
			numberText.setText(text);
		}
	}

	@Override
	public void onClick(View v) {
		// 播放拨号键盘音频
		if (mPlayDtmf) {
			// With tones on and the service not ready, the click returns before input, so no
			// character is appended.
			if (!LanremexService.isReady()) {
				return; 
			}
			
			LanremexCore lc = LanremexManager.getLc();
			LanremexManager.getInstance().playDtmf(
					getContext().getContentResolver(), mKeyCode, 1000);
			// The tone is always played locally; the key is also sent to the peer only during a
			// call.
			if (lc.isIncall()) {
				lc.sendDtmf(mKeyCode);
			}
		}
		input(tag); 
	}

	/**
	 * 长按对应的输入+或者,
	 */
	@Override
	public boolean onLongClick(View v) {
		if (tag.equals("0")) {
			input("+");
		}
		if (tag.equals("*")) {
			input(",");
		}
		// Returning true consumes the long press, so no click is delivered after it.
		return true;
	}
}
