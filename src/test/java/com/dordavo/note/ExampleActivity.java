/*
 * Host activity that the tests drive: it builds a WeNoteView, counts its init callbacks, keeps
 * every point forwarded in TOUCH_EVENT messages, and passes resume, pause and destroy on to the
 * view.
 */
package com.dordavo.note;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * The README's example: an Activity that hosts WeNoteView as an app does.
 */
public class ExampleActivity extends Activity implements OnInitedListener {
	WeNoteView noteView;
	final ArrayList<WePoint> received = new ArrayList<WePoint>();
	/**
	 * Separate counts let tests tell a first init from a re-init after resizing.
	 */
	int inited, sizeChanges;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noteView = new WeNoteView(this);
		noteView.setOnFinishListener(this);
		// On the main looper, so received grows only when the looper runs, which is why tests idle
		// before reading it.
		noteView.setTouchEventHander(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == WeNoteView.TOUCH_EVENT) {
					received.add((WePoint) msg.obj);
				}
			}
		});
		setContentView(noteView);
	}

	@Override
	public void onInited() {
		inited++;
	}

	@Override
	public void onSizeChanged() {
		sizeChanges++;
	}

	@Override
	protected void onResume() {
		super.onResume();
		noteView.onResume();
	}

	@Override
	protected void onPause() {
		noteView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// job12 shows a second exitView releases nothing more.
		noteView.exitView();
		super.onDestroy();
	}
}
