/*
 * Runs a native main loop on the UI thread by posting the activity itself, as a Runnable, on
 * m_Handler. The first run builds the command line, loads the "main" library and calls
 * kdInitNative with the screen size, data paths and ANDROID_ID. Each run then calls kdMainNative
 * once, reposting while it returns true and finishing when it returns false. Lifecycle callbacks
 * pause and resume the native side and cancel or repost the loop. m_CommandLine doubles as the
 * initialized flag.
 */
package com.g5e;

import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class KDNativeActivity extends KDActivity implements Runnable {
	/**
	 * Stays null until initCommandLine, and isNativeInitialized tests exactly that.
	 */
	protected String[]	m_CommandLine;

	protected boolean	m_IsActive	= false;

	/**
	 * The main window is told first, then kdMainNative is pumped until it returns false, and only
	 * then is the native side shut down.
	 */
	protected void destroyNative() {
		if (kdMainWindow() != null) {
			kdMainWindow().onDestroy();
		}

		while (kdMainNative(m_CommandLine)) {
			;
		}

		kdShutdownNative();
	}

	protected void initCommandLine() {
		final List<String> commands = new ArrayList<String>();
		commands.add(getPackageName());

		final DisplayMetrics metrics = m_DisplayMetrics;
		// Adds -2x when landscape metrics are at least 720x480, then drops it again if the current
		// device height is known and below the "iphone4" entry. Example: 1280x720 gives {package,
		// "-2x"}, while 800x480 gives only {package}.
		if (metrics.widthPixels >= 720 && metrics.heightPixels >= 480) {
			commands.add("-2x");

			final DeviceScreenHeights devices = new DeviceScreenHeights();
			final Integer currentHeight = (Integer) devices.get(DeviceScreenHeights.CURRENT_DEVICE);
			final Integer sampleHeight = (Integer) devices.get("iphone4");
			if (currentHeight != null && sampleHeight != null && currentHeight < sampleHeight) {
				commands.remove("-2x");
			}
		}

		m_CommandLine = new String[commands.size()];
		commands.toArray(m_CommandLine);
	}

	protected void initNative() {
		initCommandLine();
		// The library must be loaded before the first native call, kdInitNative.
		System.loadLibrary("main");
		kdInitNative(m_DisplayMetrics.widthPixels, m_DisplayMetrics.heightPixels, m_DisplayMetrics.densityDpi,
				kdGetInternalDataPath(), kdGetExternalDataPath(),
				Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	protected boolean isNativeInitialized() {
		return m_CommandLine != null;
	}

	KDNativeStore kdCreateStore(int nativeHandle) {
		return KDNativeStore.create(this, nativeHandle);
	}

	KDNativeWebWindow kdCreateWebWindow(int nativeHandle) {
		return new KDNativeWebWindow(this, nativeHandle);
	}

	KDNativeWindow kdCreateWindow(int nativeHandle) {
		final KDNativeWindow window = new KDNativeWindow(this, nativeHandle);
		// The id lets kdMainWindow find this view again through findViewById.
		window.setId(MAIN_VIEW_ID);
		return window;
	}

	native int kdEventsPendingNative();

	native void kdInitNative(int width, int height, int densityDpi, String internalDataPath, String externalDataPath,
			String deviceId);

	native boolean kdMainNative(String[] commandLine);

	KDNativeWindow kdMainWindow() {
		return (KDNativeWindow) findViewById(MAIN_VIEW_ID);
	}

	native void kdPauseNative();

	native void kdResumeNative();

	native void kdShutdownNative();

	void kdWebWindowFlushCache() {
		KDNativeWebWindow.flushCache(this);
	}

	@Override
	protected void onDestroy() {
		if (isNativeInitialized()) {
			destroyNative();
		}

		super.onDestroy();

		System.exit(0);
	}

	@Override
	protected void onPause() {
		m_IsActive = false;

		if (isNativeInitialized()) {
			pauseNative();
			// Cancels the posted loop so no native step runs while paused.
			m_Handler.removeCallbacks(this);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		m_IsActive = true;

		if (isNativeInitialized()) {
			resumeNative();
			// Removing before posting keeps at most one pending copy of the loop.
			m_Handler.removeCallbacks(this);
			m_Handler.post(this);
		}

		super.onResume();
	}

	@Override
	protected void onStart() {
		// The first run, and with it native initialization, is delayed one second after start.
		m_Handler.postDelayed(this, 1000);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && isNativeInitialized()) {
			resumeNative();
		}

		super.onWindowFocusChanged(hasFocus);
	}

	protected void pauseNative() {
		if (kdMainWindow() != null) {
			kdMainWindow().onFocusChanged(false);
		}

		kdPauseNative();

		// The pending count is read once, and kdMainNative runs that many times so queued events
		// are drained before pausing; 3 pending events give 3 calls.
		int eventsCount = kdEventsPendingNative();
		while (eventsCount > 0) {
			kdMainNative(m_CommandLine);
			eventsCount -= 1;
		}
	}

	protected void resumeNative() {
		// Native resume needs both window focus and an active state. It is tried from onResume and
		// from focus changes, so it fires once both hold.
		if (hasWindowFocus() && m_IsActive) {
			kdResumeNative();
			if (kdMainWindow() != null) {
				kdMainWindow().onFocusChanged(true);
			}
		}
	}

	@Override
	public void run() {
		final boolean firstTime = !isNativeInitialized();
		if (firstTime) {
			initNative();
		}

		if (kdMainNative(m_CommandLine)) {
			// onResume ran before init, when isNativeInitialized was false, so the first
			// successful step resumes the native side here.
			if (firstTime && m_IsActive) {
				resumeNative();
			}
			m_Handler.post(this);
		} else {
			finish();
		}
	}
}
