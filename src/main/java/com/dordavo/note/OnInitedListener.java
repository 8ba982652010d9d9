/*
 * Callbacks for the first finished initialisation and for each later one.
 */
package com.dordavo.note;

public interface OnInitedListener {
	/** The view is initialised and takes pen input. */
	void onInited();

	/** A later layout has initialised the view again with a new size. */
	void onSizeChanged();
}
