// Stand-in for the tablet's layer (android.wetao), which can't be had here: the e-ink View. A
// refresh request to the panel is only remembered.
package android.wetao;

import android.content.Context;
import android.util.AttributeSet;

public class View extends android.view.View {
	public enum EINK_MODE {
		EPD_AUTO, EPD_FULL, EPD_PART
	}

	public EINK_MODE epdMode;

	public View(Context context) {
		super(context);
	}

	public View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void requestEpdMode(EINK_MODE mode, boolean always) {
		epdMode = mode;
	}
}
