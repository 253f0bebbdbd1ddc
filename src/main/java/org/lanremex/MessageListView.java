/*
 * A ListView with a pull-to-refresh header. Touches move a four-state machine, DONE, PULL, RELEASE
 * and REFRESHING, and the header's top padding follows the pull. Once refreshing starts, pulls are
 * ignored until onRefreshComplete is called.
 */
package org.lanremex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 下拉加载: pulled down at its top far enough and let go, the list shows its header (layout head)
 * and calls the refresh listener; onRefreshComplete hides the header again.
 */
public class MessageListView extends ListView {
	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
	/**
	 * The finger travels RATIO times the distance the header moves. A 300 px drag reveals 100 px
	 * of header.
	 */
	private static final int RATIO = 3;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener refreshListener;
	private final View headView;
	private final int headHeight;
	private boolean refreshable = true;
	private boolean recording;
	private int startY;
	private int state = DONE;

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		// Measuring with UNSPECIFIED gives the header's natural height before it has a parent
		// layout.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the header's height hides it above the first row.
		setHeadTop(-headHeight);
		addHeaderView(headView, null, false);
	}

	private void setHeadTop(int top) {
		headView.setPadding(0, top, 0, 0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setIsRefreshable(boolean refreshable) {
		this.refreshable = refreshable;
	}

	public void onRefreshComplete() {
		state = DONE;
		setHeadTop(-headHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While REFRESHING, or when refresh is turned off, every event goes straight to the normal
		// ListView handling.
		if (refreshable && state != REFRESHING) {
			int y = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull is tracked only when the first row is showing at touch down. Otherwise
				// tracking starts on the first move that finds it showing.
				recording = getFirstVisiblePosition() == 0;
				startY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!recording && getFirstVisiblePosition() == 0) {
					recording = true;
					// The start point is reset so the pull is measured from where the list reached
					// its top, not from the original touch down.
					startY = y;
				}
				if (recording) {
					int pulled = (y - startY) / RATIO;
					if (pulled > 0 || state != DONE) {
						// With a 60 px header, a 240 px drag gives pulled = 80, which is at least
						// 60, so RELEASE. A 90 px drag gives 30, so PULL. Dragging back above the
						// start point gives DONE.
						state = pulled >= headHeight ? RELEASE : pulled > 0 ? PULL : DONE;
						setHeadTop(Math.max(pulled, 0) - headHeight);
						if (state != DONE) {
							// Keeping the first row selected and consuming the move stops the list
							// from scrolling while the header is being pulled.
							setSelection(0);
							return true;
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				recording = false;
				if (state == DONE)
					break;
				// Only a release at RELEASE starts a refresh and keeps the header fully showing. A
				// cancel, or a release before the threshold, hides it again.
				if (state == RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
					state = REFRESHING;
					setHeadTop(0);
					if (refreshListener != null)
						refreshListener.onRefresh();
				} else {
					state = DONE;
					setHeadTop(-headHeight);
				}
				// the pull was no tap on a row
				ev.setAction(MotionEvent.ACTION_CANCEL);
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
