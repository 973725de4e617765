/*
 * Input connection that reports each deleteSurroundingText request from the soft keyboard to the
 * native window as a DEL key press and release, then lets the base class do the actual deletion.
 * Both key events are built once in the constructor and reused on every call.
 */
package com.g5e;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

final class DeleteKeyConnection extends BaseInputConnection {
	final KDNativeWindow window;
	private final KeyEvent delKeyDownEvent;
	private final KeyEvent delKeyUpEvent;

	DeleteKeyConnection(final KDNativeWindow window,
			final View targetView,
			final boolean fullEditor) {
		super(targetView, fullEditor);
		this.delKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DEL);
		this.delKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_DEL);
		this.window = window;
	}

	@Override
	public boolean deleteSurroundingText(final int leftLength,
			final int rightLength) {
		this.window.onKeyDown(KeyEvent.KEYCODE_DEL, this.delKeyDownEvent);
		this.window.onKeyUp(KeyEvent.KEYCODE_DEL, this.delKeyUpEvent);
		return super.deleteSurroundingText(leftLength, rightLength);
	}
}
