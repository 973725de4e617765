/*
 * A plain progress bar that keeps a reference to the web window it belongs to.
 */
package com.g5e;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The web window's loading indicator.
 */
final class LoadingIndicator extends ProgressBar {
	final KDNativeWebWindow m_Window;

	LoadingIndicator(KDNativeWebWindow window, Context context) {
		super(context);
		m_Window = window;
	}
}
