package com.g5e;

import android.view.View;
import android.view.ViewGroup;

/**
 * Takes the splash off the screen, so that the main window shows.
 */
final class SplashRemover implements Runnable {
	final KDActivity m_Activity;
	final View m_Splash;

	SplashRemover(KDActivity activity, View splash) {
		m_Activity = activity;
		m_Splash = splash;
	}

	@Override
	public void run() {
		final ViewGroup parent = (ViewGroup) m_Splash.getParent();
		// A splash already taken off has no parent, so a second run does nothing.
		if (parent != null) {
			parent.removeView(m_Splash);
		}
	}
}
