/*
 * Background loop that draws each stored point once, in arrival order, with pointCount as the next
 * index; it polls every 10 ms until running, volatile so another thread's stop is seen, is
 * cleared.
 */
package com.dordavo.note;

/**
 * Mirrors the points that addFlashPoint stores onto the note bitmap, in order.
 */
class RefreshThread extends Thread {
	private final WeNoteView view;
	volatile boolean running = true;

	RefreshThread(WeNoteView view) {
		this.view = view;
	}

	@Override
	public void run() {
		while (running) {
			if (view.pointCount < view.points.size()) {
				view.drawFlashPoint(view.points.get(view.pointCount));
				view.pointCount++;
			} else {
				WeNoteView.sleepQuietly(10);
			}
		}
	}
}
