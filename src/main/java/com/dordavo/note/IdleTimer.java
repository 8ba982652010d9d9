/*
 * CountDownTimer that, after the timeout (displayTimeout as read at construction, ticking every
 * 100 ms with no tick work), switches the view to Java display mode and invalidates it so it
 * redraws.
 */
package com.dordavo.note;

import android.os.CountDownTimer;

/**
 * Started at each pen-up: once the pen has rested that long, the display goes back to the view.
 */
class IdleTimer extends CountDownTimer {
	private final WeNoteView view;

	IdleTimer(WeNoteView view) {
		this(view, WeNoteView.displayTimeout, 100);
	}

	IdleTimer(WeNoteView view, long timeout, long interval) {
		super(timeout, interval);
		this.view = view;
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish() {
		view.setUIMode(WeNoteView.DISPLAY_MODE_JAVA);
		view.invalidate();
	}
}
