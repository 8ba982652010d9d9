// Stand-in for the tablet's layer (android.wetao), which can't be had here: the native pen layer.
// On the tablet it draws pen strokes straight onto the panel inside the regions that views
// register and reports each point it draws; here it keeps the state that its calls set, and
// native_draw_point reports its point as the tablet reports the pen's own.
package android.wetao;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.HashSet;

public class WeNoteJNI {
	/** Message what of a reported point; arg1 is 1 for a replayed point, 0 for the pen's own. */
	public static final int MSG_FLASH_POINT = 1;

	public Rect screen;
	public final HashMap<Integer, Rect> regions = new HashMap<Integer, Rect>();
	public final HashSet<Integer> enabledRegions = new HashSet<Integer>();
	public final HashMap<Integer, Bitmap> shown = new HashMap<Integer, Bitmap>();
	public final HashMap<Integer, Handler> handlers = new HashMap<Integer, Handler>();
	public int enable, displayMode, drawType, penWidth, eraserWidth, exits;

	public void init(Rect screen) {
		this.screen = screen;
	}

	public int native_enable_region(Rect rect) {
		int id = regions.size() + 1;
		regions.put(id, new Rect(rect));
		enabledRegions.add(id);
		return id;
	}

	public void native_update_region(int id, Rect rect) {
		regions.put(id, new Rect(rect));
	}

	public void native_enable_region_with_id(int id) {
		enabledRegions.add(id);
	}

	public void native_disable_region_with_id(int id) {
		enabledRegions.remove(id);
	}

	public void native_clear_with_id(int id) {
		shown.remove(id);
	}

	public void native_draw_bitmap_with_id(int id, Bitmap bitmap) {
		shown.put(id, bitmap.copy(Bitmap.Config.ARGB_8888, false));
	}

	public void native_enable(int enable) {
		this.enable = enable;
	}

	public void native_set_display_mode(int mode) {
		displayMode = mode;
	}

	public void native_set_draw_type(int type) {
		drawType = type;
	}

	public void native_set_pen_width(int width) {
		penWidth = width;
	}

	public void native_set_eraser_width(int width) {
		eraserWidth = width;
	}

	public void native_exit() {
		exits++;
	}

	public void addEventHandler(int id, Handler handler) {
		handlers.put(id, handler);
	}

	public void removeEventHandler(int id) {
		handlers.remove(id);
	}

	public void native_draw_point(float x, float y, int penWidth, int penType, float press, int action) {
		for (int id : enabledRegions) {
			Handler handler = handlers.get(id);
			if (handler != null) {
				Message msg = handler.obtainMessage(MSG_FLASH_POINT, 1, 0,
						new FlashPoint(x, y, penWidth, penType, press, action));
				msg.sendToTarget();
			}
		}
	}
}
