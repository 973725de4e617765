package com.g5e;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Hashtable;

/**
 * Screen heights in pixels (the short side) keyed by device name; CURRENT_DEVICE is this device's.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
final class DeviceScreenHeights extends Hashtable {
	static final String CURRENT_DEVICE = Build.DEVICE;

	DeviceScreenHeights() {
		final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Fixed entry whose value is not taken from this device.
		put("iphone4", 640);
		// Uses the shorter side, so rotation does not change the value.
		put(CURRENT_DEVICE, Math.min(metrics.widthPixels, metrics.heightPixels));
	}
}
