/*
 * Calls the view's initNative when run; after a layout, tests see it fire 300 ms later.
 */
package com.dordavo.note;

/**
 * Posted by onLayout: initialises the view once the layout has settled.
 */
class DelayedInitTask implements Runnable {
	private final WeNoteView view;

	DelayedInitTask(WeNoteView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.initNative();
	}
}
