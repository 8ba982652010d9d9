/*
 * Main-looper Handler that the native layer delivers to: a flash-point message goes to
 * addFlashPoint, which stores it for RefreshThread, and a load-page message pushes the view's note
 * bitmap to the native layer for the view's region. Running on the main looper keeps these view
 * calls on the UI thread.
 */
package com.dordavo.note;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.wetao.FlashPoint;
import android.wetao.WeNoteJNI;

/**
 * Takes the points that the native layer reports, and the page that showExistPage loads.
 */
class MessageHandler extends Handler {
	private final WeNoteView view;

	MessageHandler(WeNoteView view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == WeNoteJNI.MSG_FLASH_POINT) {
			// arg1 1 marks a point replayed through native_draw_point, which is not forwarded again.
			view.addFlashPoint((FlashPoint) msg.obj, msg.arg1 == 1);
		} else if (msg.what == WeNoteView.MSG_FLAG_LOAD_PAGE) {
			view.noteJni.native_draw_bitmap_with_id(view.viewId, view.noteBitmap);
		}
	}
}
