package com.dordavo.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.wetao.FlashPoint;
import android.wetao.WeNoteJNI;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeNoteViewTest {
	private ActivityController<ExampleActivity> controller;
	private ExampleActivity activity;
	private WeNoteView view;
	private WeNoteJNI jni;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		activity = controller.get();
		view = activity.noteView;
		jni = view.noteJni;
		idle(300);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Posts what the native layer posts for the pen at view point (x, y), and waits for the refresh thread. */
	private void pen(float x, float y, int type, float press, int action) {
		Rect r = view.viewRect;
		FlashPoint point = new FlashPoint(y + r.top, view.screenWidth - r.left - x, 6, type, press, action);
		view.messageHandler.obtainMessage(WeNoteJNI.MSG_FLASH_POINT, point).sendToTarget();
		idle(0);
		awaitRefresh();
	}

	private void awaitRefresh() {
		long deadline = System.currentTimeMillis() + 5000;
		while (view.pointCount < view.points.size() && System.currentTimeMillis() < deadline) {
			WeNoteView.sleepQuietly(5);
		}
		assertEquals(view.points.size(), view.pointCount);
	}

	/** A pen stroke of the given type: down, moves through the view points (x, y, x, y, ...), up. */
	private void stroke(int type, float... xy) {
		pen(xy[0], xy[1], type, 1, 0);
		for (int i = 0; i < xy.length; i += 2) {
			pen(xy[i], xy[i + 1], type, 1, 2);
		}
		pen(xy[xy.length - 2], xy[xy.length - 1], type, 1, 1);
	}

	private int alpha(int x, int y) {
		return Color.alpha(view.getCurrentNoteBitmap().getPixel(x, y));
	}

	@Test
	public void job1InitialisesAfterLayoutAndAgainAtANewSize() {
		assertEquals(1, activity.inited);
		assertEquals(view.getWidth(), view.getCurrentNoteBitmap().getWidth());
		assertEquals(view.getHeight(), view.getCurrentNoteBitmap().getHeight());
		assertEquals(view.viewRect, jni.regions.get(view.viewId));
		assertTrue(jni.enabledRegions.contains(view.viewId));
		assertSame(view.messageHandler, jni.handlers.get(view.viewId));
		assertTrue(view.refreshThread.isAlive());
		assertEquals(1, jni.enable);
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 20, 60, 20);

		view.layout(0, 0, 200, 100);
		idle(299);
		assertEquals(0, activity.sizeChanges);
		idle(1);
		assertEquals(1, activity.sizeChanges);
		assertEquals(1, activity.inited);
		assertEquals(200, view.getCurrentNoteBitmap().getWidth());
		assertEquals(100, view.getCurrentNoteBitmap().getHeight());
		assertEquals(view.viewRect, jni.regions.get(view.viewId));
		assertEquals(1, view.undoStack.getSize());
		assertEquals(0, alpha(40, 20));
	}

	@Test
	public void job2HandwritingIsMappedDrawnAndForwarded() {
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 20, 60, 20);
		assertEquals(255, alpha(40, 20));
		assertEquals(0, alpha(40, 30));
		assertTrue(view.isHandwritingExist());
		assertEquals(2, view.undoStack.getSize());
		assertEquals(4, activity.received.size());
		WePoint first = activity.received.get(0);
		assertEquals(20 + view.viewRect.top, first.x, 0);
		assertEquals(view.screenWidth - view.viewRect.left - 20, first.y, 0);
	}
}
