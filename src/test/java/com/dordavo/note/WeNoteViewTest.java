/*
 * Robolectric tests of WeNoteView against a WeNoteJNI whose fields record what the view asked of
 * it. Each test gets a fresh ExampleActivity whose view is laid out and initialised. It fakes pen
 * input either as native flash-point messages or as MotionEvents, then inspects the note bitmap's
 * alpha, the undo stack, the points forwarded to the activity and that recorded state. Main-looper
 * work runs only when idle advances the paused looper clock, while RefreshThread draws on its own
 * thread. So helpers idle, then wait for pointCount to catch up before pixels are checked. Native
 * graphics mode gives real pixel rendering.
 */
package com.dordavo.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.wetao.View;
import android.wetao.WeNoteJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.InputDeviceBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeNoteViewTest {
	private ActivityController<ExampleActivity> controller;
	private ExampleActivity activity;
	private WeNoteView view;
	private WeNoteJNI jni;
	private float press = 1;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start, resume and visible, which lays the
		// view out and posts its delayed init.
		controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		activity = controller.get();
		view = activity.noteView;
		jni = view.noteJni;
		// The init fires 300 ms after layout (job1 shows 299 ms is too soon), so every test starts
		// with an initialised view.
		idle(300);
	}

	@After
	public void tearDown() {
		// Destroying runs onDestroy and so exitView, releasing each test's refresh thread and
		// native registration.
		controller.pause().stop().destroy();
	}

	private static void idle(long ms) {
		// Advances the paused main looper's clock and runs whatever falls due, including delayed
		// posts and the idle timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The point in panel coordinates that lands at view point (x, y). */
	private WePoint panel(float x, float y, int type, float press, int action) {
		// The panel is a quarter turn from the view: view y plus viewRect.top becomes panel x, and
		// view x counted back from screenWidth - viewRect.left becomes panel y, so view (20, 20)
		// with top 10 and left 30 maps to (30, screenWidth - 50). Pen width is always 6.
		return new WePoint(y + view.viewRect.top, view.screenWidth - view.viewRect.left - x, 6, type, press, action);
	}

	/** Posts what the native layer posts for the pen at view point (x, y), and waits for the refresh thread. */
	private void pen(float x, float y, int type, float press, int action) {
		// obtainMessage(what, obj) leaves arg1 at 0, so the view treats this as the pen's own
		// point and forwards it to the app.
		view.messageHandler.obtainMessage(WeNoteJNI.MSG_FLASH_POINT, panel(x, y, type, press, action)).sendToTarget();
		awaitRefresh();
	}

	private void awaitRefresh() {
		// Runs the queued message so addFlashPoint stores the point; the refresh thread then draws
		// it on its own.
		idle(0);
		// Polls for up to five seconds, then the assert fails if any stored point is still
		// undrawn.
		long deadline = System.currentTimeMillis() + 5000;
		while (view.pointCount < view.points.size() && System.currentTimeMillis() < deadline) {
			WeNoteView.sleepQuietly(5);
		}
		assertEquals(view.points.size(), view.pointCount);
	}

	/** A pen stroke at the pressure press: down, moves through the view points (x, y, x, y, ...), up. */
	private void stroke(int type, float... xy) {
		// For n coordinate pairs this sends n + 2 points: a down (0) at the first pair, a move (2)
		// at every pair including the first, and an up (1) at the last. Two pairs give the four
		// points that job2 expects forwarded.
		pen(xy[0], xy[1], type, press, 0);
		for (int i = 0; i < xy.length; i += 2) {
			pen(xy[i], xy[i + 1], type, press, 2);
		}
		pen(xy[xy.length - 2], xy[xy.length - 1], type, press, 1);
	}

	private boolean touch(String device, int action, float x, float y, int buttonState) {
		// Down and event time 0, no meta state; tests vary only the device name to tell stylus
		// input from the touchscreen.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		event.setButtonState(buttonState);
		shadowOf(event).setDevice(InputDeviceBuilder.newBuilder().setId(7).setName(device).build());
		return view.onTouchEvent(event);
	}

	private static int alpha(Bitmap bitmap, int x, int y) {
		// Alpha 0 means the pixel is blank and 255 that ink covers it, whatever the ink colour.
		return Color.alpha(bitmap.getPixel(x, y));
	}

	private int alpha(int x, int y) {
		return alpha(view.getCurrentNoteBitmap(), x, y);
	}

	private int lastAction() {
		// Fails if nothing has been forwarded yet.
		return activity.received.get(activity.received.size() - 1).action;
	}

	/** An image file of one row, a pixel for each colour. */
	private static String page(int... colors) throws IOException {
		File file = File.createTempFile("page", ".png");
		// Removed when the JVM exits.
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A colors.length by 1 image saved as lossless PNG, so showExistPage has to stretch it
			// to fill the view.
			Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	@Test
	public void job1InitialisesAfterLayoutAndAgainAtANewSize() {
		assertEquals(1, activity.inited);
		assertEquals(view.getWidth(), view.getCurrentNoteBitmap().getWidth());
		assertEquals(view.getHeight(), view.getCurrentNoteBitmap().getHeight());
		// The native region equals viewRect and is enabled, and the view's own handler receives
		// its points.
		assertEquals(view.viewRect, jni.regions.get(view.viewId));
		assertTrue(jni.enabledRegions.contains(view.viewId));
		assertSame(view.messageHandler, jni.handlers.get(view.viewId));
		assertTrue(view.refreshThread.isAlive());
		// The default pen leaves native input on.
		assertEquals(1, jni.enable);
		// Written before the resize, so the checks below can show that re-initialisation blanks
		// the page.
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 20, 60, 20);

		view.layout(0, 0, 200, 100);
		// Nothing happens at 299 ms; at 300 ms the size-change callback fires instead of a second
		// onInited.
		idle(299);
		assertEquals(0, activity.sizeChanges);
		idle(1);
		assertEquals(1, activity.sizeChanges);
		assertEquals(1, activity.inited);
		assertEquals(200, view.getCurrentNoteBitmap().getWidth());
		assertEquals(100, view.getCurrentNoteBitmap().getHeight());
		assertEquals(view.viewRect, jni.regions.get(view.viewId));
		// History restarts with one snapshot, and the earlier stroke is absent from the new
		// bitmap.
		assertEquals(1, view.undoStack.getSize());
		assertEquals(0, alpha(40, 20));
	}

	@Test
	public void job2HandwritingIsMappedDrawnAndForwarded() {
		// Moving the view gives viewRect an offset, which both panel() and the view's own mapping
		// must use.
		view.layout(30, 10, 230, 110);
		idle(300);
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 20, 60, 20);
		// (40, 20) is on the line from (20, 20) to (60, 20); ten pixels below it is blank.
		assertEquals(255, alpha(40, 20));
		assertEquals(0, alpha(40, 30));
		assertTrue(view.isHandwritingExist());
		// Two snapshots: the blank page from init plus one for the stroke.
		assertEquals(2, view.undoStack.getSize());
		assertEquals(4, activity.received.size());
		WePoint first = activity.received.get(0);
		// Forwarded points keep the panel coordinates they arrived with.
		assertEquals(20 + view.viewRect.top, first.x, 0);
		assertEquals(view.screenWidth - view.viewRect.left - 20, first.y, 0);
	}

	@Test
	public void pressurePenWidthIsPressTimesPenWidth() {
		// Every point has pen width 6, so press 2 gives 12 for strokes sized by pressure.
		press = 2;
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 20, 100, 20);
		stroke(WeNoteView.TYPE_DRAW_STROKES, 20, 60, 100, 60);
		// Five pixels off the curve is blank, so the curve is not drawn 12 wide.
		assertEquals(0, alpha(60, 25));
		// The strokes line is 12 wide, spanning y 54 to 66 about 60: y 65 is inked and y 68 is
		// not.
		assertEquals(255, alpha(60, 65));
		assertEquals(0, alpha(60, 68));
	}

	@Test
	public void erasersClearAlongTheStrokeAndTheCircleEraserItsEnclosedArea() {
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 20, 140, 20);
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 60, 140, 60);
		// On the first line, the eraser covers x 30 to 50 and the force eraser x 90 to 110; x 70
		// between them and x 130 beyond stay inked.
		stroke(WeNoteView.TYPE_DRAW_ERASER, 30, 20, 50, 20);
		stroke(WeNoteView.TYPE_DRAW_FORCE_ERASER, 90, 20, 110, 20);
		assertEquals(0, alpha(40, 20));
		assertEquals(255, alpha(70, 20));
		assertEquals(0, alpha(100, 20));
		assertEquals(255, alpha(130, 20));

		// Count before the circle eraser, to check that it adds exactly one snapshot.
		int snapshots = view.undoStack.getSize();
		// The path closes round the square from (40, 40) to (80, 80), crossing the second line at
		// y 60. Inside it, (60, 60) is cleared, while (30, 60) and (90, 60) outside stay.
		stroke(WeNoteView.TYPE_DRAW_CIRCLE_ERASER, 40, 40, 80, 40, 80, 80, 40, 80);
		assertEquals(0, alpha(60, 60));
		assertEquals(255, alpha(30, 60));
		assertEquals(255, alpha(90, 60));
		assertEquals(snapshots + 1, view.undoStack.getSize());
		// The bitmap shown by the native layer is cleared too.
		assertEquals(0, alpha(jni.shown.get(view.viewId), 60, 60));
	}

	@Test
	public void job3StylusShapesArePreviewedThenDrawnAtPenUp() {
		view.setPenType(WeNoteView.TYPE_DRAW_RECT);
		assertTrue(touch("Wacom Digitizer", MotionEvent.ACTION_DOWN, 20, 20, 0));
		touch("Wacom Digitizer", MotionEvent.ACTION_MOVE, 60, 60, 0);
		// Rendering the view shows the preview: (20, 40), on the left edge of the rectangle from
		// (20, 20) to (60, 60), is inked on screen but not yet in the note bitmap.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		assertEquals(255, alpha(screen, 20, 40));
		assertEquals(0, alpha(20, 40));
		// Pen-up at (80, 80) fixes the rectangle; idle(0) runs the main-looper work before the
		// checks.
		touch("Wacom Digitizer", MotionEvent.ACTION_UP, 80, 80, 0);
		idle(0);
		// (20, 70) lies on the left edge and (80, 50) on the right edge of the final rectangle
		// from (20, 20) to (80, 80); its centre (50, 50) is empty.
		assertEquals(255, alpha(20, 70));
		assertEquals(255, alpha(80, 50));
		assertEquals(0, alpha(50, 50));
		assertEquals(2, view.undoStack.getSize());
		assertEquals(255, alpha(jni.shown.get(view.viewId), 20, 70));
		// Four points reach the app: the down first, the move with its x of 60 third, and the up
		// last.
		assertEquals(4, activity.received.size());
		assertEquals(0, activity.received.get(0).action);
		assertEquals(2, activity.received.get(2).action);
		assertEquals(60, activity.received.get(2).x, 0);
		assertEquals(1, lastAction());
	}

	@Test
	public void touchEventsFromOtherDevicesAndForFreehandAreConsumedUndrawn() {
		view.setPenType(WeNoteView.TYPE_DRAW_LINE);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// y is 20 at down (0) and 60 at up (1), so a drawn line would cover (20, 40).
			assertTrue(touch("Touchscreen", action, 20, 20 + action * 40, 0));
		}
		// With the curve pen, a stylus event is also consumed without drawing.
		view.setPenType(WeNoteView.TYPE_DRAW_CURVE);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			assertTrue(touch("Wacom Digitizer", action, 20, 20 + action * 40, 0));
		}
		idle(0);
		// Nothing is drawn, no snapshot is added and nothing is forwarded.
		assertEquals(0, alpha(20, 40));
		assertEquals(1, view.undoStack.getSize());
		assertTrue(activity.received.isEmpty());
	}

	@Test
	public void stylusButtonTurnsNativeInputOnForItsStroke() {
		view.setPenType(WeNoteView.TYPE_DRAW_LINE);
		// The line tool turns native input off.
		view.updateEnableStatus();
		assertEquals(0, jni.enable);
		// The stylus primary button switches native input on for the stroke and off again at up;
		// the Java side draws and forwards nothing.
		touch("Wacom Digitizer", MotionEvent.ACTION_DOWN, 20, 20, MotionEvent.BUTTON_STYLUS_PRIMARY);
		assertEquals(1, jni.enable);
		touch("Wacom Digitizer", MotionEvent.ACTION_UP, 20, 60, MotionEvent.BUTTON_STYLUS_PRIMARY);
		assertEquals(0, jni.enable);
		idle(0);
		assertEquals(0, alpha(20, 40));
		assertTrue(activity.received.isEmpty());
	}

	@Test
	public void job4ReplayedPointsAreDrawnAndNotForwarded() {
		int[] actions = { 0, 2, 2, 1 };
		for (int i = 0; i < actions.length; i++) {
			// i / 2 * 40 uses integer division, giving x 20, 20, 60, 60 for down, move, move, up.
			// drawPoint replays these through native_draw_point, whose arg1 of 1 stops forwarding.
			view.drawPoint(panel(20 + i / 2 * 40, 20, WeNoteView.TYPE_DRAW_CURVE, 1, actions[i]));
		}
		awaitRefresh();
		assertEquals(255, alpha(40, 20));
		assertTrue(activity.received.isEmpty());

		// The apex is the down point; the base runs from the up point to its mirror about the apex.
		view.drawPoint(new WePoint(100, 40, 3, WeNoteView.TYPE_DRAW_TRIANGLE, 1, 0));
		// Passed straight as WePoint and checked without waiting. (100, 80) lies on the base from
		// (140, 80) to its mirror (60, 80), (80, 60) is halfway from the apex down the left side,
		// and (100, 60) is inside and blank.
		view.drawPoint(new WePoint(140, 80, 3, WeNoteView.TYPE_DRAW_TRIANGLE, 1, 1));
		assertEquals(255, alpha(100, 80));
		assertEquals(255, alpha(80, 60));
		assertEquals(0, alpha(100, 60));
		assertTrue(activity.received.isEmpty());

		// Actions 4, 5 and 3 act as undo, redo and clear: they remove the triangle, restore it,
		// then blank the page.
		view.drawPoint(new WePoint(1, 1, 3, 0, 1, 4));
		assertEquals(0, alpha(100, 80));
		view.drawPoint(new WePoint(1, 1, 3, 0, 1, 5));
		assertEquals(255, alpha(100, 80));
		view.drawPoint(new WePoint(1, 1, 3, 0, 1, 3));
		assertEquals(0, alpha(40, 20));
		idle(0);
		// Only those three commands reach the app, and only once the looper runs.
		assertEquals(3, activity.received.size());
	}

	@Test
	public void callsBeforeInitialisationAreDropped() {
		WeNoteView fresh = new WeNoteView(activity);
		// This view is never attached or laid out, so these calls are dropped: native input stays
		// off, native init never gets a screen, and there is no bitmap.
		fresh.drawPoint(new WePoint(1, 1, 3, 0, 1, 3));
		fresh.setEnable(true);
		fresh.setUIMode(WeNoteView.DISPLAY_MODE_NDK);
		assertEquals(0, fresh.noteJni.enable);
		assertNull(fresh.noteJni.screen);
		assertNull(fresh.getCurrentNoteBitmap());
	}

	@Test
	public void job5ClearBlanksThePageAndRestartsHistory() {
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 20, 100, 20);
		// While clearing is set, clear does nothing.
		view.clearing = true;
		view.clear();
		assertEquals(255, alpha(60, 20));
		view.clearing = false;
		view.clear();
		assertEquals(0, alpha(60, 20));
		assertEquals(1, view.undoStack.getSize());
		// Clearing leaves a single blank snapshot at index 0 and forwards action 3.
		assertEquals(0, view.undoStack.getCurrentIndex());
		idle(0);
		assertEquals(3, lastAction());
	}

	@Test
	public void job6UndoAndRedoStepThroughSnapshotsAndStopAtTheEnds() {
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 20, 100, 20);
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 60, 100, 60);
		// A redo at the newest snapshot is ignored; later, an undo past the oldest is ignored too.
		view.reDo();
		view.unDo();
		assertEquals(255, alpha(60, 20));
		assertEquals(0, alpha(60, 60));
		// The native layer's copy follows the undo.
		assertEquals(0, alpha(jni.shown.get(view.viewId), 60, 60));
		view.unDo();
		view.unDo();
		assertEquals(0, alpha(60, 20));
		view.reDo();
		view.reDo();
		view.reDo();
		assertEquals(255, alpha(60, 60));
		idle(0);
		// 8 stroke points plus the 4 steps that moved the index: two undos, then two redos.
		// Ignored calls forward nothing, so index 9 is the second undo (4) and the last point is a
		// redo (5).
		assertEquals(12, activity.received.size());
		assertEquals(5, lastAction());
		assertEquals(4, activity.received.get(9).action);
	}

	@Test
	public void undoHistoryKeepsElevenSnapshots() {
		for (int i = 0; i < 15; i++) {
			// One pair per stroke means down, move and up, so 15 strokes forward 45 points; stroke
			// i inks x = 10 + 10i.
			stroke(WeNoteView.TYPE_DRAW_CURVE, 10 + i * 10, 20);
		}
		for (int i = 0; i < 20; i++) {
			// 16 snapshots were made (blank plus 15) and 11 are kept, so the oldest shows strokes
			// up to x 50. Ten undos reach it and the other ten are ignored.
			view.unDo();
		}
		assertEquals(255, alpha(50, 20));
		assertEquals(0, alpha(60, 20));
		idle(0);
		// 45 stroke points plus 10 undos.
		assertEquals(45 + 10, activity.received.size());
	}

	@Test
	public void job7OpenedPageIsStretchedAndAMissingOneIsBlank() throws IOException {
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 20, 100, 20);
		// The 2 by 1 page is stretched over the view: red on the left half, blue on the right.
		view.showExistPage(page(Color.RED, Color.BLUE));
		// The native copy comes through the load-page message, so the looper has to run.
		idle(0);
		int w = view.getWidth(), h = view.getHeight();
		assertEquals(Color.RED, view.getCurrentNoteBitmap().getPixel(w / 4, h / 2));
		assertEquals(Color.BLUE, view.getCurrentNoteBitmap().getPixel(w * 3 / 4, h / 2));
		assertEquals(Color.BLUE, jni.shown.get(view.viewId).getPixel(w * 3 / 4, h / 2));
		// Opening a page drops the earlier stroke and restarts the history.
		assertEquals(1, view.undoStack.getSize());

		// A missing file, a file that is not an image, and a null path each give a blank page. A
		// red page is loaded before the last two, so that each blank is a change.
		view.showExistPage(new File(System.getProperty("java.io.tmpdir"), "no-such-page.png").getPath());
		assertEquals(0, alpha(w / 4, h / 2));
		view.showExistPage(page(Color.RED));
		File text = File.createTempFile("page", ".txt");
		text.deleteOnExit();
		view.showExistPage(text.getPath());
		assertEquals(0, alpha(w / 4, h / 2));
		view.showExistPage(page(Color.RED));
		view.showExistPage(null);
		assertEquals(0, alpha(w / 4, h / 2));
	}

	@Test
	public void job8PenSettingsReachThePaintsAndTheNativeLayer() {
		view.setPenType(WeNoteView.TYPE_DRAW_CIRCLE);
		// An eraser sets the pen type and the native draw type, but the draw type stays at the
		// last shape.
		view.setPenType(WeNoteView.TYPE_DRAW_ERASER);
		assertEquals(WeNoteView.TYPE_DRAW_ERASER, view.getPenType());
		assertEquals(WeNoteView.TYPE_DRAW_CIRCLE, view.getDrawType());
		assertEquals(WeNoteView.TYPE_DRAW_ERASER, jni.drawType);
		view.setPenConfig(WeNoteView.TYPE_DRAW_CIRCLE_ERASER, 8, 20);
		assertEquals(WeNoteView.TYPE_DRAW_CIRCLE, view.getDrawType());
		// Widths 0 and -1 leave the earlier 8 and 20 in place, though the type still changes.
		view.setPenConfig(WeNoteView.TYPE_DRAW_STROKES, 0, -1);
		assertEquals(WeNoteView.TYPE_DRAW_STROKES, view.getDrawType());
		assertEquals(8, view.getPenWidth());
		assertEquals(20, view.getEraserWidth());
		assertEquals(8, view.penPaint.getStrokeWidth(), 0);
		assertEquals(20, view.eraserPaint.getStrokeWidth(), 0);
		assertEquals(8, jni.penWidth);
		assertEquals(20, jni.eraserWidth);
	}

	@Test
	public void job9NativeInputFollowsTheToolPauseVisibilityAndRedraw() {
		view.setPenType(WeNoteView.TYPE_DRAW_TRIANGLE);
		// The triangle tool keeps native input off even after resume; the circle eraser turns it
		// on; pause turns it off and sets Java display mode.
		view.onResume();
		assertEquals(0, jni.enable);
		view.setPenType(WeNoteView.TYPE_DRAW_CIRCLE_ERASER);
		view.updateEnableStatus();
		assertEquals(1, jni.enable);
		view.onPause();
		assertEquals(0, jni.enable);
		assertEquals(WeNoteView.DISPLAY_MODE_JAVA, jni.displayMode);

		// After INVISIBLE the region is disabled and stays so through GONE, but GONE straight
		// after VISIBLE leaves it enabled.
		view.setVisibility(View.INVISIBLE);
		view.setVisibility(View.GONE);
		assertFalse(jni.enabledRegions.contains(view.viewId));
		view.setVisibility(View.VISIBLE);
		view.setVisibility(View.GONE);
		assertTrue(jni.enabledRegions.contains(view.viewId));

		// While redraw is enabled, native input stays off even when asked for; turning redraw off
		// applies the requested enable.
		view.setReDrawEnable(true);
		view.setEnable(true);
		assertTrue(view.isReDrawDoing());
		assertEquals(0, jni.enable);
		view.setReDrawEnable(false);
		assertFalse(view.isReDrawDoing());
		assertEquals(1, jni.enable);
	}

	@Test
	public void job10DisplayRefreshModeAndIdleTimer() {
		// Requests a full e-ink refresh.
		view.refreshScreen();
		assertEquals(View.EINK_MODE.EPD_FULL, view.epdMode);
		// A 1000 ms timeout, counted from the stroke's pen-up.
		view.setDisplayTimer(1000);
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 20, 100, 20);
		view.setUIMode(WeNoteView.DISPLAY_MODE_NDK);
		assertEquals(WeNoteView.DISPLAY_MODE_NDK, jni.displayMode);
		// Still NDK at 900 ms, and back to Java display once 1100 ms have passed.
		idle(900);
		assertEquals(WeNoteView.DISPLAY_MODE_NDK, jni.displayMode);
		idle(200);
		assertEquals(WeNoteView.DISPLAY_MODE_JAVA, jni.displayMode);
	}

	@Test
	public void job11NoteBitmapIsThePageWithTheWriting() throws IOException {
		view.showExistPage(page(Color.YELLOW));
		stroke(WeNoteView.TYPE_DRAW_CURVE, 20, 20, 100, 20);
		// The writing lies over the loaded page: the line is black, while 20 pixels below it still
		// shows the page colour.
		assertEquals(Color.BLACK, view.getCurrentNoteBitmap().getPixel(60, 20));
		assertEquals(Color.YELLOW, view.getCurrentNoteBitmap().getPixel(60, 40));
	}

	@Test
	public void job12ExitReleasesEverythingOnce() throws InterruptedException {
		view.exitView();
		// A second exitView must not call native_exit again.
		view.exitView();
		assertEquals(1, jni.exits);
		// The refresh thread must end within five seconds, and the bitmap, history, event handler
		// and native copy are all released.
		view.refreshThread.join(5000);
		assertFalse(view.refreshThread.isAlive());
		assertNull(view.getCurrentNoteBitmap());
		assertEquals(0, view.undoStack.getSize());
		assertTrue(jni.handlers.isEmpty());
		assertNull(jni.shown.get(view.viewId));
	}
}
