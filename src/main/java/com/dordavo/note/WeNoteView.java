/*
 * Provides a handwriting surface that shares its drawing with a native layer reached through
 * WeNoteJNI. Freehand and eraser strokes are left to the native layer, and the points handed to
 * addFlashPoint and drawFlashPoint are replayed onto noteBitmap so the Java copy matches it. Line,
 * triangle, circle and rectangle shapes are drawn here instead: they are previewed in onDraw while
 * the pen moves, committed to noteBitmap on pen up, and the whole bitmap is then passed to
 * native_draw_bitmap_with_id. Each finished stroke, shape, clear or page load pushes a snapshot
 * onto undoStack, and unDo and reDo repaint noteBitmap from those snapshots. Setup is deferred:
 * onLayout posts a DelayedInitTask, initNative registers the view's screen region and builds the
 * bitmaps, and most public methods do nothing until inited is true.
 */
package com.dordavo.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.wetao.View;
import android.wetao.FlashPoint;
import android.wetao.WeNoteJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class WeNoteView extends View {
	/**
	 * Pen type codes are compared only by equality in this class, so the shape codes 4, 8 and 16
	 * are never combined as bit flags here.
	 */
	public final static int TYPE_DRAW_CURVE = 0;
	public final static int TYPE_DRAW_STROKES = 1;
	public final static int TYPE_DRAW_LINE = 2;
	public final static int TYPE_DRAW_TRIANGLE = 1 << 2;
	public final static int TYPE_DRAW_CIRCLE = 1 << 3;
	public final static int TYPE_DRAW_RECT = 1 << 4;
	/**
	 * setPenType and setPenConfig leave drawType unchanged for TYPE_DRAW_ERASER and
	 * TYPE_DRAW_CIRCLE_ERASER, but not for TYPE_DRAW_FORCE_ERASER.
	 */
	public final static int TYPE_DRAW_ERASER = 4097;

	public final static int TYPE_DRAW_CIRCLE_ERASER = 4098;

	public final static int TYPE_DRAW_FORCE_ERASER = 4099;

	/**
	 * Message.what for every WePoint sent to touchHandler.
	 */
	public static final int TOUCH_EVENT = 0x03E9;

	public static final int DISPLAY_MODE_NDK = 0;
	public static final int DISPLAY_MODE_JAVA = 1;

	WeNoteJNI noteJni;

	/**
	 * End of the previous freehand segment. drawFlashPoint resets both to 0 on pen up and treats 0
	 * as having no previous point.
	 */
	float lastX = 0, lastY = 0;

	/**
	 * Size of the view's global visible rect, set in initNative; background images are scaled to
	 * this size.
	 */
	int pageWidth;
	int pageHeight;
	/**
	 * Root view size; addFlashPoint uses screenWidth to rotate native points into view
	 * coordinates.
	 */
	int screenWidth, screenHeight;

	private Context context;
	Paint penPaint;
	Paint eraserPaint;
	private Paint fillPaint;
	/**
	 * Java copy of the page, sized to the view; null until prepareBitmaps or showExistPage runs,
	 * and null again after releaseResources.
	 */
	Bitmap noteBitmap = null;
	private Bitmap baseBitmap = null;
	/**
	 * onDraw shows this in place of noteBitmap while eraserActive; this class only ever fills it
	 * with transparent.
	 */
	private Bitmap overlayBitmap = null;

	private float scaleX, scaleY;
	Canvas noteCanvas = null;

	Rect viewRect;
	/**
	 * Region id returned by native_enable_region; every per-view native call passes it.
	 */
	int viewId = 0;

	/**
	 * Amount the previous circle or rectangle is grown by before a new one starts.
	 */
	private int shapeOffset = 5;
	/**
	 * Set between pen down and pen up of a shape; onDraw previews the shape only while it is true.
	 */
	private boolean drawingShape = false;
	private int penWidth = 3;
	private int eraserWidth = 15;
	private int penType = TYPE_DRAW_CURVE;

	/**
	 * Last type that is not one of the two erasers above; isShapeType reads this field, not
	 * penType.
	 */
	private int drawType = WeNoteView.TYPE_DRAW_CURVE;
	boolean inited = false;
	boolean exited = false;
	/**
	 * While true, setEnable ignores calls and only applyEnable still reaches the native layer.
	 */
	private boolean reDrawing = false;
	boolean clearing = false;
	/**
	 * Set while a history bitmap is painted; unDo and reDo refuse to run until drawHistoryBitmap
	 * clears it.
	 */
	private boolean undoing = false;
	/**
	 * Selects overlayBitmap over noteBitmap in onDraw.
	 */
	boolean eraserActive = false;

	/**
	 * Whether the current freehand stroke has drawn its first dot; cleared on pen up.
	 */
	boolean hasStartPoint = false;
	boolean handwritingExists = false;

	/**
	 * Blocks clear and nested page loads while showExistPage runs.
	 */
	private boolean showingExistPage = false;
	/**
	 * Background image used by prepareBitmaps; null means a blank page.
	 */
	String currentPagePath = null;
	private Handler mainHandler;
	public static final int MSG_FLAG_UPDATE_BG = 20001; // 更新背景
	public static final int MSG_FLAG_LOAD_PAGE = 20002; // 加载页
	/**
	 * Started in the first initNative; exitView sets its running field to false.
	 */
	RefreshThread refreshThread = null;
	/**
	 * drawFlashPoint cancels it when a stroke begins and starts it again when the stroke ends.
	 */
	IdleTimer idleTimer;
	UndoStack undoStack;

	/**
	 * Shape geometry shared by onTouchEvent, drawPoint, onDraw and the circle eraser in
	 * drawFlashPoint, all of which overwrite the same three points.
	 */
	PointF startPoint = new PointF(0, 0);
	PointF vertexPoint = new PointF(0, 0);
	PointF currentPoint = new PointF(0, 0);
	private RectF shapeRect = new RectF(0, 0, 0, 0);

	/**
	 * Native points mapped into view coordinates by addFlashPoint; emptied whenever the note is
	 * reset or released.
	 */
	ArrayList<FlashPoint> points;

	/**
	 * Registered with the native layer for viewId in initNative; showExistPage also sends a
	 * message to it.
	 */
	Handler messageHandler = new MessageHandler(this);
	/**
	 * Optional receiver of TOUCH_EVENT messages; null means points are dropped.
	 */
	private Handler touchHandler = null;

	/**
	 * True from the first point of a circle-eraser polygon until its pen up.
	 */
	boolean circleEraserStarted = false;

	/**
	 * 当前笔的绘制状态
	 */
	private boolean enableState = false;
	/**
	 * 保存当前笔的绘制状态
	 */
	private boolean savedEnableState = false;

	OnInitedListener initListener;
	int pointCount = 0;
	/**
	 * Static, so setDisplayTimer on one view changes the value for every instance.
	 */
	static int displayTimeout /* millisecond */= 5000;

	public WeNoteView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public WeNoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	/**
	 * Builds paints and helper objects only; native registration waits until initNative.
	 */
	private void initView() {
		penPaint = new Paint();
		penPaint.setStyle(Paint.Style.STROKE);
		penPaint.setAntiAlias(true);
		penPaint.setDither(true);
		penPaint.setStrokeWidth(penWidth);
		penPaint.setStrokeCap(Paint.Cap.ROUND);
		penPaint.setStrokeJoin(Paint.Join.ROUND);
		penPaint.setColor(Color.BLACK);

		// Alpha 0 with SRC_IN makes every covered pixel fully transparent, because SRC_IN masks
		// the source by the destination alpha and the source here is already transparent; strokes
		// with this paint erase noteBitmap.
		eraserPaint = new Paint();

		eraserPaint.setAlpha(0);
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		eraserPaint.setAntiAlias(true);
		eraserPaint.setDither(true);
		eraserPaint.setStyle(Paint.Style.STROKE);
		eraserPaint.setStrokeJoin(Paint.Join.ROUND);
		eraserPaint.setStrokeCap(Paint.Cap.ROUND);
		eraserPaint.setStrokeWidth(eraserWidth);

		// Same clearing effect as eraserPaint, but filled, so drawTriangle clears whole areas for
		// the circle eraser.
		fillPaint = new Paint();

		fillPaint.setAlpha(0);
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint.setStrokeWidth(5);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		points = new ArrayList<FlashPoint>();
		noteJni = new WeNoteJNI();
		refreshThread = new RefreshThread(this);
		// Posts to the main looper, so the deferred init from onLayout runs on the UI thread.
		mainHandler = new Handler(context.getMainLooper());

		idleTimer = new IdleTimer(this);
		undoStack = new UndoStack(11);

		invalidate();
	}

	/**
	 * Builds any missing bitmaps and paints the background into noteBitmap. It needs pageWidth and
	 * pageHeight from initNative and a laid-out view, because noteBitmap is sized by getWidth and
	 * getHeight while the background is drawn into the page rect. Each call pushes an undo
	 * snapshot and replaces overlayBitmap.
	 */
	final void prepareBitmaps() {
		if (null == baseBitmap) {
			loadBackground(currentPagePath);
		}
		int w = this.getWidth();
		int h = this.getHeight();

		if (null == noteBitmap) {
			noteBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		if (null == noteCanvas) {
			noteCanvas = new Canvas(noteBitmap);
		}
		noteCanvas.drawBitmap(this.baseBitmap, null, new Rect(0, 0,
				this.pageWidth, this.pageHeight), this.penPaint);
		// Seeds the undo history with the page as loaded.
		pushUndoSnapshot();

		overlayBitmap = Bitmap.createBitmap(pageWidth, pageHeight,
				Bitmap.Config.ARGB_8888);
		new Canvas(overlayBitmap).drawColor(Color.TRANSPARENT);
	}

	/**
	 * A null path gives a transparent page-sized bitmap at scale 1. Otherwise the image is
	 * stretched to the page on each axis, e.g. 600x800 into a 1200x1600 page gives scaleX 2.0 and
	 * scaleY 2.0. A file that is not an image gives the blank page of a null path. If the file
	 * cannot be opened, baseBitmap and the scales keep their previous values.
	 */
	private void loadBackground(String path) {
		if (null == path) {
			baseBitmap = Bitmap.createBitmap(this.pageWidth, this.pageHeight,
					Bitmap.Config.ARGB_8888);
			new Canvas(baseBitmap).drawColor(Color.TRANSPARENT);
			this.scaleX = 1.0f;
			this.scaleY = 1.0f;
			return;
		}
		try (FileInputStream fis = new FileInputStream(path)) {
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			if (null == bitmap) {
				loadBackground(null);
				return;
			}
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			scaleX = (float) this.pageWidth / bw;
			scaleY = (float) this.pageHeight / bh;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);
			baseBitmap = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, matrix, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Bitmap getCurrentNoteBitmap() {
		return noteBitmap;
	}

	public static ClassLoader getClassLoader() {
		return WeNoteView.class.getClassLoader();
	}

	/**
	 * Turns native drawing on or off. It is ignored before init and while reDrawing, and
	 * enableState changes only when the native call is made.
	 */
	public void setEnable(boolean enable_mode) {
		if (!inited) {
			return;
		}
		if (reDrawing) {
			return;
		}
		noteJni.native_enable(enable_mode ? 1 : 0);
		enableState = enable_mode;
	}

	/**
	 * Same as setEnable without the reDrawing check, so the stylus button toggle in onTouchEvent
	 * still works during a redraw.
	 */
	private void applyEnable(boolean enable_mode) {
		if (!inited) {
			return;
		}
		noteJni.native_enable(enable_mode ? 1 : 0);
		enableState = enable_mode;
	}

	private void setRegionEnabled(boolean enable) {
		if (enable) {
			noteJni.native_enable_region_with_id(viewId);
		} else {
			noteJni.native_disable_region_with_id(viewId);
		}
	}

	public boolean isHandwritingExist() {
		return handwritingExists;
	}

	/**
	 * Only INVISIBLE and VISIBLE change the native region; GONE changes visibility but leaves the
	 * region as it was.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (visibility == View.INVISIBLE) {
			setRegionEnabled(false);
		} else if (visibility == View.VISIBLE) {
			setRegionEnabled(true);
		}
		super.setVisibility(visibility);
	}

	/**
	 * Wipes the native and Java ink and replaces the background with a blank page. undoStack is
	 * emptied in resetNote and then given that blank page as its first snapshot.
	 */
	public void clear() {
		if (clearing || showingExistPage) {
			return;
		}
		setUIMode(DISPLAY_MODE_JAVA);
		handwritingExists = true;
		// clearing stays set through the reset, so unDo, reDo, showExistPage and a nested clear
		// all return at once.
		clearing = true;
		resetNote();
		loadBackground(null);
		pushUndoSnapshot();
		invalidate();
		setEnable(true);
		clearing = false;

		// Reports action 3, which drawPoint maps back to clear.
		sendAction(3);
	}

	/**
	 * Empties the native region, noteBitmap, stored points and history, but keeps the background
	 * and the bitmaps themselves.
	 */
	private void resetNote() {
		noteJni.native_clear_with_id(viewId);
		if (noteBitmap != null) {
			noteBitmap.eraseColor(Color.TRANSPARENT);
		}
		if (points != null) {
			points.clear();
			pointCount = 0;
		}
		if (undoStack != null) {
			undoStack.clear();
		}
		handwritingExists = false;
	}

	/**
	 * Native teardown runs once, guarded by exited, but bitmaps are released and the event handler
	 * removed on every call. setUIMode comes first because it does nothing once inited is false.
	 */
	public void exitView() {
		setUIMode(DISPLAY_MODE_JAVA);
		if (!exited) {
			inited = false;
			noteJni.native_clear_with_id(viewId);
			refreshThread.running = false;
			noteJni.native_exit();
			exited = true;
		}
		releaseResources();
		noteJni.removeEventHandler(viewId);
	}

	/**
	 * Recycles all bitmaps and drops noteCanvas. drawFlashPoint rebuilds them through
	 * prepareBitmaps on its next move point; the other drawing paths assume they already exist.
	 */
	final void releaseResources() {
		if (noteBitmap != null) {
			noteBitmap.recycle();
			noteBitmap = null;
		}
		if (baseBitmap != null) {
			baseBitmap.recycle();
			baseBitmap = null;
		}
		if (points != null) {
			points.clear();
			pointCount = 0;
		}
		if (undoStack != null) {
			undoStack.clear();
		}
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}

		noteCanvas = null;
	}

	/**
	 * 全局刷屏
	 */
	public void refreshScreen() {
		requestEpdMode(View.EINK_MODE.EPD_FULL, true);
	}

	/**
	 * 设置刷屏模式
	 * 
	 * @param mode
	 */
	public void setUIMode(int mode) {
		// Does nothing before initNative has run or after exitView.
		if (!inited) {
			return;
		}
		noteJni.native_set_display_mode(mode);
	}

	/**
	 * 显示本地已经存在笔记页面并设置当前页面为
	 * 
	 * @param path
	 *            笔记背景图片文件路径
	 */
	public void showExistPage(String path) {
		// Refused while a redraw, a clear or another load is in progress.
		if (reDrawing || clearing || showingExistPage) {
			return;
		}
		showingExistPage = true;
		resetNote();
		currentPagePath = null;
		if (null != path) {
			// A path that does not exist falls back to a blank page rather than failing.
			if (pageExists(path)) {
				currentPagePath = path;
			}
		}
		loadBackground(currentPagePath);
		int w = this.getWidth();
		int h = this.getHeight();

		if (null == noteBitmap) {
			noteBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		// noteCanvas is always replaced here, so it is valid even after releaseResources set it to
		// null.
		noteCanvas = new Canvas(noteBitmap);
		noteCanvas.drawBitmap(this.baseBitmap, null, new Rect(0, 0,
				this.pageWidth, this.pageHeight), this.penPaint);
		pushUndoSnapshot();
		invalidate();
		// showingExistPage is still true at this point, so the message always carries
		// MSG_FLAG_LOAD_PAGE.
		Message message = messageHandler.obtainMessage();
		if (showingExistPage) {
			message.what = MSG_FLAG_LOAD_PAGE;
			showingExistPage = false;
		}
		message.sendToTarget();
		showingExistPage = false;
		// Restores native drawing to match the current pen type.
		updateEnableStatus();
	}

	/**
	 * Pushes a bitmap made from noteBitmap; noteBitmap must not be null.
	 */
	final void pushUndoSnapshot() {
		undoStack.push(Bitmap.createBitmap(noteBitmap));
	}

	/**
	 * Scales the snapshot from view size onto the page rect of noteCanvas, then sends the same
	 * snapshot to the native layer so both copies agree. Only then are undoing cleared and native
	 * drawing restored.
	 */
	private void drawHistoryBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		if (!bitmap.isRecycled()) {
			int w = getWidth();
			int h = getHeight();
			noteCanvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(0, 0,
					pageWidth, pageHeight), this.penPaint);
			invalidate();
			noteJni.native_draw_bitmap_with_id(viewId, bitmap);
			undoing = false;
			updateEnableStatus();
		}
	}

	/**
	 * Steps back only when the current index is above 0. Native drawing is disabled first.
	 * noteBitmap is erased before the snapshot is drawn because penPaint blends over existing
	 * pixels, so strokes absent from the snapshot would otherwise remain. Reports action 4.
	 */
	public void unDo() {
		if (clearing || undoing) {
			return;
		}
		setUIMode(DISPLAY_MODE_JAVA);
		int index = undoStack.getCurrentIndex();
		if (index > 0) {
			setEnable(false);
			undoing = true;
			noteBitmap.eraseColor(Color.TRANSPARENT);
			drawHistoryBitmap(undoStack.undo());
			sendAction(4);
		}
	}

	/**
	 * Steps forward only when the index is below getSize() - 1. For example, with 4 snapshots,
	 * index 2 may redo but index 3 may not. Otherwise it works like unDo and reports action 5.
	 */
	public void reDo() {
		if (clearing || undoing) {
			return;
		}
		setUIMode(DISPLAY_MODE_JAVA);
		int index = undoStack.getCurrentIndex();
		if (index < undoStack.getSize() - 1) {
			setEnable(false);
			undoing = true;
			noteBitmap.eraseColor(Color.TRANSPARENT);
			drawHistoryBitmap(undoStack.redo());

			sendAction(5);
		}
	}

	/**
	 * Sets the native draw type. The two eraser types keep drawType, so isShapeType still sees the
	 * last drawing tool.
	 */
	public void setPenType(int type) {
		setUIMode(DISPLAY_MODE_JAVA);
		penType = type;
		if (type != TYPE_DRAW_CIRCLE_ERASER && type != TYPE_DRAW_ERASER) {
			drawType = type;
		}
		noteJni.native_set_draw_type(type);
	}

	public int getPenType() {
		return penType;
	}

	public int getDrawType() {
		return drawType;
	}

	/**
	 * Because it reads drawType, a shape tool followed by TYPE_DRAW_ERASER or
	 * TYPE_DRAW_CIRCLE_ERASER still counts as a shape type.
	 */
	private boolean isShapeType() {
		if (drawType == TYPE_DRAW_LINE || drawType == TYPE_DRAW_TRIANGLE
				|| drawType == TYPE_DRAW_CIRCLE || drawType == TYPE_DRAW_RECT) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike setPenType, this does not switch the display mode itself; the two width setters do
	 * that. The eraser width is applied before the pen width.
	 */
	public void setPenConfig(int type, int penWidth, int eraserWidth) {
		penType = type;// 画笔类型
		if (type != TYPE_DRAW_CIRCLE_ERASER && type != TYPE_DRAW_ERASER) {
			drawType = type;
		}
		noteJni.native_set_draw_type(type);
		setEraserWidth(eraserWidth);
		setPenWidth(penWidth);
	}

	/**
	 * Widths of 0 or less leave the field, the paint and the native width unchanged.
	 */
	public void setPenWidth(int width) {
		setUIMode(DISPLAY_MODE_JAVA);
		if (width > 0) {
			Log.d("WeNoteView_jar", "Flash test : +++++ setPenWidth() mPenWidth = " + width);
			penWidth = width;
			penPaint.setStrokeWidth(width);
			noteJni.native_set_pen_width(width);
		}
	}

	public void setEraserWidth(int width) {
		setUIMode(DISPLAY_MODE_JAVA);
		if (width > 0) {
			eraserWidth = width;
			eraserPaint.setStrokeWidth(width);
			noteJni.native_set_eraser_width(width);
		}
	}

	public int getPenWidth() {
		return penWidth;
	}

	public int getEraserWidth() {
		return eraserWidth;
	}

	/**
	 * Enables native drawing for eraser pens and for non-shape draw types, and disables it for
	 * shapes, which onTouchEvent draws in Java. For example, penType TYPE_DRAW_RECT gives false,
	 * while TYPE_DRAW_CIRCLE_ERASER gives true even if drawType is a shape.
	 */
	public void onResume() {
		boolean enableMode = (penType == TYPE_DRAW_ERASER || penType == TYPE_DRAW_CIRCLE_ERASER);
		if (!enableMode) {
			enableMode = !isShapeType();
		}
		setEnable(enableMode);
	}

	public void onPause() {
		setEnable(false);
		setUIMode(DISPLAY_MODE_JAVA);
	}

	/**
	 * Same rule as onResume, used after page loads and undo steps.
	 */
	public void updateEnableStatus() {
		boolean enableMode = (penType == TYPE_DRAW_ERASER || penType == TYPE_DRAW_CIRCLE_ERASER);
		if (!enableMode) {
			enableMode = !isShapeType();
		}
		setEnable(enableMode);
	}

	public void setTouchEventHander(Handler handler) {
		touchHandler = handler;
	}

	private void sendTouchEvent(WePoint point) {
		if (touchHandler == null) {
			return;
		}
		Message msg = touchHandler.obtainMessage();
		msg.what = TOUCH_EVENT;
		msg.obj = point;
		msg.sendToTarget();
	}

	/**
	 * Wraps an action code in a WePoint; drawPoint reads 3, 4 and 5 back as clear, undo and redo.
	 */
	private void sendAction(int action) {
		sendTouchEvent(new WePoint(1, 1, 3, 0, 1.0f, action));
	}

	/**
	 * onTouchEvent passes action 0 on down, 2 on move and 1 on up, matching the MotionEvent action
	 * values.
	 */
	private void sendPoint(float x, float y, int penWidth, int penType,
			float press, int action) {
		sendTouchEvent(new WePoint(x, y, penWidth, penType, 1.0f, action));
	}

	/**
	 * Handles stylus input for shape pens only. Events from devices whose name lacks the checked
	 * string, and all freehand and eraser pen types, are consumed without drawing. With the eraser
	 * tool or the primary stylus button, native drawing is switched on for the press and restored
	 * afterwards. Otherwise the shape is tracked from down through move to up, previewed by
	 * invalidate, and committed on up.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputDevice device = event.getDevice();
		String deviceName = device.getName();
		if (!deviceName.contains("Wacom")) {
			return true;
		}
		if (penType == TYPE_DRAW_CURVE || penType == TYPE_DRAW_STROKES || penType == TYPE_DRAW_ERASER
				|| penType == TYPE_DRAW_CIRCLE_ERASER) {
			return true;
		}
		int buttonState = event.getButtonState();
		int toolType = event.getToolType(0);
		if (toolType == MotionEvent.TOOL_TYPE_ERASER
				|| buttonState == MotionEvent.BUTTON_STYLUS_PRIMARY) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Saves the state so the button release restores what was set before the press.
				savedEnableState = enableState;
				applyEnable(true);
				break;
			case MotionEvent.ACTION_UP:
				applyEnable(savedEnableState);
				penPaint.setStrokeWidth(getPenWidth());
				break;
			default:
				break;
			}
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			requestEpdMode(EINK_MODE.EPD_AUTO, true);
			drawingShape = true;
			penPaint.setStrokeWidth(getPenWidth());

			if (penType == TYPE_DRAW_LINE) {
				startPoint.x = x;
				startPoint.y = y;
			} else if (penType == TYPE_DRAW_TRIANGLE) {
				startPoint.x = x;
				startPoint.y = y;
			} else if (penType == TYPE_DRAW_CIRCLE || penType == TYPE_DRAW_RECT) {
				shapeRect.right += shapeOffset;
				shapeRect.bottom += shapeOffset;
				invalidate();
				shapeRect.left = x;
				shapeRect.top = y;
				shapeRect.right = shapeRect.left;
				shapeRect.bottom = shapeRect.top;
			}
			// Reports the down; the fall-through then reports a move at the same point.
			sendPoint(x, y, getPenWidth(), penType, 1.0f, 0);
			// fall through: the shape's end point starts at the touch point
		case MotionEvent.ACTION_MOVE:
			if (penType == TYPE_DRAW_LINE) {
				currentPoint.x = x;
				currentPoint.y = y;
			} else if (penType == TYPE_DRAW_TRIANGLE) {
				currentPoint.x = x;
				currentPoint.y = y;
				vertexPoint.x = computeVertexX();
				vertexPoint.y = y;
			} else if (penType == TYPE_DRAW_CIRCLE || penType == TYPE_DRAW_RECT) {
				shapeRect.right = x;
				shapeRect.bottom = y;
			}

			invalidate();
			sendPoint(x, y, getPenWidth(), penType, 1, 2);
			break;
		case MotionEvent.ACTION_UP:
			if (penType == TYPE_DRAW_LINE) {
				currentPoint.x = x;
				currentPoint.y = y;
				noteCanvas.drawLine(startPoint.x, startPoint.y, currentPoint.x,
						currentPoint.y, penPaint);
			} else if (penType == TYPE_DRAW_TRIANGLE) {
				currentPoint.x = x;
				currentPoint.y = y;
				vertexPoint.x = computeVertexX();
				vertexPoint.y = y;
				noteCanvas.drawLine(startPoint.x, startPoint.y, vertexPoint.x,
						vertexPoint.y, penPaint);
				noteCanvas.drawLine(vertexPoint.x, vertexPoint.y,
						currentPoint.x, currentPoint.y, penPaint);
				noteCanvas.drawLine(currentPoint.x, currentPoint.y,
						startPoint.x, startPoint.y, penPaint);
			} else if (penType == TYPE_DRAW_CIRCLE) {
				shapeRect.right = x;
				shapeRect.bottom = y;
				noteCanvas.drawOval(shapeRect, penPaint);
			} else if (penType == TYPE_DRAW_RECT) {
				shapeRect.right = x;
				shapeRect.bottom = y;
				noteCanvas.drawRect(shapeRect, penPaint);
			}
			// Ends the preview, records the page as an undo snapshot, and pushes the whole bitmap
			// to the native layer so its copy includes the shape.
			drawingShape = false;
			pushUndoSnapshot();
			requestEpdMode(EINK_MODE.EPD_PART, true);
			invalidate();

			sendPoint(x, y, getPenWidth(), penType, 1.0f, 1);
			noteJni.native_draw_bitmap_with_id(viewId, noteBitmap);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Mirrors currentPoint.x across startPoint.x to give the triangle's third corner, so the
	 * triangle is symmetric about the start point unless the abs or the clamp changes the value.
	 * For example, start 100 and current 160 give 40; start 30 and current 100 give |-40| = 40;
	 * start 500 and current 100 give 900, clamped to 800 in an 800-wide view.
	 */
	private float computeVertexX() {
		float x = Math.abs((2 * startPoint.x) - currentPoint.x);
		if (x > getWidth()) {
			x = getWidth();
		}
		return x;
	}

	/**
	 * Clears the triangle startPoint, vertexPoint, currentPoint with fillPaint. The circle eraser
	 * calls this once per segment, so the triangles fan out from the start point across the traced
	 * area.
	 */
	final void drawTriangle() {
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(startPoint.x, startPoint.y);
		path.lineTo(vertexPoint.x, vertexPoint.y);
		path.lineTo(currentPoint.x, currentPoint.y);
		path.lineTo(startPoint.x, startPoint.y);
		path.close();
		noteCanvas.drawPath(path, fillPaint);
	}

	/**
	 * The shape preview is drawn first and the bitmap over it, so the preview shows only where the
	 * bitmap is transparent. While eraserActive, the overlay takes the place of noteBitmap and the
	 * Java copy of the ink is not drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawingShape) {
			if (penType == TYPE_DRAW_LINE) {
				canvas.drawLine(startPoint.x, startPoint.y, currentPoint.x,
						currentPoint.y, penPaint);
			} else if (penType == TYPE_DRAW_TRIANGLE) {
				canvas.drawLine(startPoint.x, startPoint.y, vertexPoint.x,
						vertexPoint.y, penPaint);
				canvas.drawLine(vertexPoint.x, vertexPoint.y, currentPoint.x,
						currentPoint.y, penPaint);
				canvas.drawLine(currentPoint.x, currentPoint.y, startPoint.x,
						startPoint.y, penPaint);
			} else if (penType == TYPE_DRAW_CIRCLE) {
				canvas.drawOval(shapeRect, penPaint);
			} else if (penType == TYPE_DRAW_RECT) {
				canvas.drawRect(shapeRect, penPaint);
			}
		}
		if (eraserActive) {
			if (overlayBitmap == null || overlayBitmap.isRecycled()) {
				return;
			}
			canvas.drawBitmap(overlayBitmap, 0, 0, null);
		} else {
			if (noteBitmap == null || noteBitmap.isRecycled()) {
				return;
			}
			canvas.drawBitmap(noteBitmap, 0, 0, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Only a changed layout posts a DelayedInitTask, run 300 ms later on the main looper.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.d("WeNoteView_jar", "Flash test : ++++++++++ onLayout() changed = " + changed + ", mViewId" + viewId);
		if (changed) {
			mainHandler.postDelayed(new DelayedInitTask(this), 300);
		}
	}

	/**
	 * Only this view's timer is rebuilt with the new timeout, although the static field changes
	 * for every instance.
	 */
	public void setDisplayTimer(int timeout) {
		displayTimeout = timeout;
		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer = new IdleTimer(this, displayTimeout, 100);
		}
	}

	/**
	 * Any exception from the file check counts as a missing page.
	 */
	private static boolean pageExists(String path) {
		try {
			File file = new File(path);
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) {
			// treated as a missing page
		}
		return false;
	}

	/**
	 * The order matters because setEnable is ignored while reDrawing. When starting, native
	 * drawing is turned off before the flag is set; when stopping, the flag is cleared first so
	 * that setEnable(true) takes effect.
	 */
	public void setReDrawEnable(boolean enable) {
		if (enable) {
			setEnable(!enable);
			this.reDrawing = enable;
		} else {
			this.reDrawing = enable;
			setEnable(!enable);
		}
	}

	public boolean isReDrawDoing() {
		return this.reDrawing;
	}

	/**
	 * Replays a WePoint using the codes this class sends. Actions 3, 4 and 5 run clear, unDo and
	 * reDo. Shape pen types run the same down, move and up steps as onTouchEvent, using the
	 * point's width and type. Any other pen type goes to native_draw_point. Nothing happens before
	 * init.
	 */
	public void drawPoint(WePoint point) {
		if (!inited) {
			return;
		}
		if (point.action == 3) {
			this.clear();
			return;
		} else if (point.action == 4) {
			this.unDo();
			return;
		} else if (point.action == 5) {
			this.reDo();
			return;
		}
		if (point.penType == TYPE_DRAW_LINE
				|| point.penType == TYPE_DRAW_TRIANGLE
				|| point.penType == TYPE_DRAW_CIRCLE
				|| point.penType == TYPE_DRAW_RECT) {
			float x = point.x;
			float y = point.y;
			// A shape point whose action is not 0, 1 or 2 is ignored.
			switch (point.action) {
			case 0:
				this.requestEpdMode(EINK_MODE.EPD_AUTO, true);
				this.drawingShape = true;
				this.penPaint.setStrokeWidth(point.penWidth);
				// penType is overwritten so that onDraw previews the replayed shape type.
				this.penType = point.penType;
				if (point.penType == TYPE_DRAW_LINE) {
					this.startPoint.x = x;
					this.startPoint.y = y;
				} else if (point.penType == TYPE_DRAW_TRIANGLE) {
					this.startPoint.x = x;
					this.startPoint.y = y;
				} else if (point.penType == TYPE_DRAW_CIRCLE
						|| point.penType == TYPE_DRAW_RECT) {
					this.shapeRect.right += this.shapeOffset;
					this.shapeRect.bottom += this.shapeOffset;
					invalidate();
					this.shapeRect.left = x;
					this.shapeRect.top = y;
					this.shapeRect.right = this.shapeRect.left;
					this.shapeRect.bottom = this.shapeRect.top;
				}
				// fall through: the shape's end point starts at the down point
			case 2:
				if (point.penType == TYPE_DRAW_LINE) {
					this.currentPoint.x = x;
					this.currentPoint.y = y;
				} else if (point.penType == TYPE_DRAW_TRIANGLE) {
					this.currentPoint.x = x;
					this.currentPoint.y = y;
					this.vertexPoint.x = computeVertexX();
					this.vertexPoint.y = y;
				} else if (point.penType == TYPE_DRAW_CIRCLE
						|| point.penType == TYPE_DRAW_RECT) {
					this.shapeRect.right = x;
					this.shapeRect.bottom = y;
				}
				invalidate();
				return;
			case 1:
				if (point.penType == TYPE_DRAW_LINE) {
					this.currentPoint.x = x;
					this.currentPoint.y = y;

					this.noteCanvas.drawLine(this.startPoint.x,
							this.startPoint.y, this.currentPoint.x,
							this.currentPoint.y, this.penPaint);
				} else if (point.penType == TYPE_DRAW_TRIANGLE) {
					this.currentPoint.x = x;
					this.currentPoint.y = y;
					this.vertexPoint.x = computeVertexX();
					this.vertexPoint.y = y;

					this.noteCanvas.drawLine(this.startPoint.x,
							this.startPoint.y, this.vertexPoint.x,
							this.vertexPoint.y, this.penPaint);
					this.noteCanvas.drawLine(this.vertexPoint.x,
							this.vertexPoint.y, this.currentPoint.x,
							this.currentPoint.y, this.penPaint);
					this.noteCanvas.drawLine(this.currentPoint.x,
							this.currentPoint.y, this.startPoint.x,
							this.startPoint.y, this.penPaint);
				} else if (point.penType == TYPE_DRAW_CIRCLE) {
					this.shapeRect.right = x;
					this.shapeRect.bottom = y;
					this.noteCanvas.drawOval(this.shapeRect, this.penPaint);
				} else if (point.penType == TYPE_DRAW_RECT) {
					this.shapeRect.right = x;
					this.shapeRect.bottom = y;
					this.noteCanvas.drawRect(this.shapeRect, this.penPaint);
				}

				this.drawingShape = false;
				this.pushUndoSnapshot();
				this.requestEpdMode(EINK_MODE.EPD_PART, true);
				this.invalidate();

				this.noteJni.native_draw_bitmap_with_id(viewId, noteBitmap);
				return;
			}
		} else {
			this.noteJni.native_draw_point(point.x, point.y, point.penWidth,
					point.penType, point.press, point.action);
		}

	}

	/**
	 * An interrupt is logged and swallowed, so the sleep may end early and the thread's interrupt
	 * flag is left cleared.
	 */
	static void sleepQuietly(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores a point reported by the native layer, mapped from the rotated
	 * panel coordinates into this view, and forwards it unless silent.
	 */
	void addFlashPoint(FlashPoint point, boolean silent) {
		// For example, with screenWidth 1200, viewRect left 100 and top 50, panel point (300, 400)
		// maps to x = 1200 - 400 - 100 = 700 and y = 300 - 50 = 250.
		float x = this.screenWidth - point.y - this.viewRect.left;
		float y = point.x - this.viewRect.top;
		FlashPoint mapped = new FlashPoint(x, y, point.penWidth, point.penType,
				point.press, point.action);
		this.points.add(mapped);
		// The handler receives the unmapped panel coordinates, not the mapped ones stored in
		// points.
		if (!silent) {
			sendTouchEvent(new WePoint(point.x, point.y, point.penWidth,
					point.penType, point.press, point.action));
		}
	}

	/**
	 * Registers (or updates) the view region with the native layer and
	 * prepares the drawing bitmaps.
	 */
	void initNative() {
		this.screenWidth = getRootView().getWidth();
		this.screenHeight = getRootView().getHeight();
		Log.d("WeNoteView_jar", "Flash test : ++++++++++++++ initNative() mScreenWidth = " + screenWidth
				+ ", mScreenHeight = " + screenHeight);
		// The first run registers a new native region. Later runs drop the old bitmaps and history
		// and move the existing region, keeping viewId.
		if (!inited) {
			this.viewRect = new Rect();
			getGlobalVisibleRect(this.viewRect);
			this.pageWidth = this.viewRect.right - this.viewRect.left;
			this.pageHeight = this.viewRect.bottom - this.viewRect.top;
			Rect screenRect = new Rect(0, 0, this.screenWidth, this.screenHeight);
			this.noteJni.init(screenRect);
			this.viewId = this.noteJni.native_enable_region(this.viewRect);
		} else {
			releaseResources();
			this.noteJni.native_clear_with_id(this.viewId);
			this.viewRect = new Rect();
			getGlobalVisibleRect(this.viewRect);
			this.pageWidth = this.viewRect.right - this.viewRect.left;
			this.pageHeight = this.viewRect.bottom - this.viewRect.top;
			this.undoStack = new UndoStack(11);
			this.noteJni.native_update_region(this.viewId, this.viewRect);
		}
		// Resetting the path means that prepareBitmaps, whenever it has to load a background,
		// loads a blank one.
		this.currentPagePath = null;
		prepareBitmaps();
		if (!inited) {
			this.inited = true;
			this.exited = false;
			this.noteJni.addEventHandler(this.viewId, this.messageHandler);
			this.refreshThread.start();
			sleepQuietly(20);
			setEnable(true);
			// initListener must already be set through setOnFinishListener when this runs.
			this.initListener.onInited();
		} else {
			this.initListener.onSizeChanged();
		}
		invalidate();
	}

	/**
	 * Mirrors a point drawn by the native layer onto the note bitmap.
	 */
	void drawFlashPoint(FlashPoint point) {
		float x = point.x;
		float y = point.y;
		// The circle eraser clears a polygon: the first point anchors startPoint, and each later
		// point clears the triangle it forms with the previous point. A move with no preceding
		// down starts a new polygon instead of clearing.
		if (point.penType == TYPE_DRAW_CIRCLE_ERASER) {
			this.eraserActive = false;
			switch (point.action) {
			case 0:
				this.idleTimer.cancel();
				this.circleEraserStarted = true;
				this.startPoint.x = x;
				this.startPoint.y = y;
				this.vertexPoint.x = x;
				this.vertexPoint.y = y;
				this.currentPoint.x = x;
				this.currentPoint.y = y;
				return;
			// Pen up clears the closing triangle, records the page and hands it to the native
			// layer. An up with no started polygon only shifts the points.
			case 1:
				this.vertexPoint.x = this.currentPoint.x;
				this.vertexPoint.y = this.currentPoint.y;
				this.currentPoint.x = x;
				this.currentPoint.y = y;
				if (this.circleEraserStarted) {
					this.idleTimer.start();
					drawTriangle();
					this.handwritingExists = true;
					pushUndoSnapshot();
					requestEpdMode(EINK_MODE.EPD_PART, true);
					invalidate();
					this.noteJni.native_draw_bitmap_with_id(this.viewId, this.noteBitmap);
					this.circleEraserStarted = false;
				}
				break;
			case 2:
				if (!this.circleEraserStarted) {
					this.idleTimer.cancel();
					this.circleEraserStarted = true;
					this.startPoint.x = x;
					this.startPoint.y = y;
					this.vertexPoint.x = x;
					this.vertexPoint.y = y;
					this.currentPoint.x = x;
					this.currentPoint.y = y;
					return;
				}
				this.vertexPoint.x = this.currentPoint.x;
				this.vertexPoint.y = this.currentPoint.y;
				this.currentPoint.x = x;
				this.currentPoint.y = y;
				drawTriangle();
				return;
			default:
				break;
			}
			return;
		}
		// Normal and forced erasers both draw with eraserPaint.
		boolean eraser = point.penType == TYPE_DRAW_ERASER
				|| point.penType == TYPE_DRAW_FORCE_ERASER;
		if (point.action == 0) {
			this.lastX = x;
			this.lastY = y;
			this.idleTimer.cancel();
			this.eraserActive = false;
			this.penPaint.setStrokeWidth(point.penWidth);
			// Erasers draw nothing on down; they show the overlay instead of noteBitmap until pen
			// up.
			if (eraser) {
				this.eraserActive = true;
				invalidate();
				return;
			}
		} else if (point.action == 2) {
			// Bitmaps are rebuilt lazily after releaseResources.
			if (this.noteBitmap == null) {
				prepareBitmaps();
			}
			if (!this.hasStartPoint) {
				if (!eraser) {
					// For strokes, the width follows pressure; for example, press 0.5 with pen
					// width 6 gives 3.
					if (point.penType == TYPE_DRAW_STROKES) {
						this.penPaint.setStrokeWidth(point.press * point.penWidth);
					}
					this.noteCanvas.drawPoint(x, y, this.penPaint);
				} else {
					this.noteCanvas.drawPoint(x, y, this.eraserPaint);
				}
				this.lastX = x;
				this.lastY = y;
				this.hasStartPoint = true;
				return;
			}
			// Because pen up resets lastX and lastY to 0, a 0 on either axis means no segment
			// start, and a dot is drawn instead of a line.
			if (this.lastX != 0 && this.lastY != 0) {
				if (!eraser) {
					if (point.penType == TYPE_DRAW_STROKES) {
						this.penPaint.setStrokeWidth(point.press * point.penWidth);
					}
					this.noteCanvas.drawLine(this.lastX, this.lastY, x, y, this.penPaint);
				} else {
					this.noteCanvas.drawLine(this.lastX, this.lastY, x, y, this.eraserPaint);
				}
				this.handwritingExists = true;
			} else if (x != 0 || y != 0) {
				if (!eraser) {
					if (point.penType == TYPE_DRAW_STROKES) {
						this.penPaint.setStrokeWidth(point.press * point.penWidth);
					}
					this.noteCanvas.drawPoint(x, y, this.penPaint);
				} else {
					this.noteCanvas.drawPoint(x, y, this.eraserPaint);
				}
				this.handwritingExists = true;
			}
			this.lastX = x;
			this.lastY = y;
		} else if (point.action == 1) {
			this.lastX = 0;
			this.lastY = 0;
			this.eraserActive = false;
			invalidate();
			this.hasStartPoint = false;
			pushUndoSnapshot();
			this.idleTimer.start();
		} else if (point.action == -1) {
			this.lastX = x;
			this.lastY = y;
		}
	}

	/**
	 * The listener receives onInited on the first initNative and onSizeChanged on later ones.
	 */
	public void setOnFinishListener(OnInitedListener l) {
		this.initListener = l;
	}

}
