/*
 * Public FlashPoint subclass with no added fields, so app code can build and receive points.
 */
package com.dordavo.note;

import android.wetao.FlashPoint;

/**
 * A point handed to the app in TOUCH_EVENT messages and taken back by drawPoint.
 */
public class WePoint extends FlashPoint {
	public WePoint(float x, float y, int penWidth, int penType, float press, int action) {
		super(x, y, penWidth, penType, press, action);
	}
}
