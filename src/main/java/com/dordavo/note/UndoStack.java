/*
 * Bounded, linear history of bitmaps: push recycles any redo branch above currentIndex, appends,
 * and evicts the oldest past capacity. For example, with capacity 11 and the index at 5 of 11, a
 * push recycles 6 to 10 and leaves 7 snapshots at index 6. Returned snapshots stay owned by the
 * stack.
 */
package com.dordavo.note;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Snapshots of the note with a current index. Snapshots that are dropped are recycled.
 */
class UndoStack {
	private final int capacity;
	private final ArrayList<Bitmap> snapshots = new ArrayList<Bitmap>();
	private int currentIndex = -1;

	UndoStack(int capacity) {
		this.capacity = capacity;
	}

	void push(Bitmap bitmap) {
		while (snapshots.size() > currentIndex + 1) {
			snapshots.remove(snapshots.size() - 1).recycle();
		}
		snapshots.add(bitmap);
		if (snapshots.size() > capacity) {
			snapshots.remove(0).recycle();
		}
		currentIndex = snapshots.size() - 1;
	}

	/**
	 * No bounds check here: callers must keep the index above 0 for undo and below size - 1 for
	 * redo, or ArrayList throws.
	 */
	Bitmap undo() {
		return snapshots.get(--currentIndex);
	}

	Bitmap redo() {
		return snapshots.get(++currentIndex);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	int getSize() {
		return snapshots.size();
	}

	void clear() {
		for (Bitmap bitmap : snapshots) {
			bitmap.recycle();
		}
		snapshots.clear();
		currentIndex = -1;
	}
}
