package com.g5e;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Hashtable;

/**
 * Screen heights in pixels (the short side) keyed by device name; a is this device's.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
final class l extends Hashtable {
	static final String a = Build.DEVICE;

	l() {
		final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		put("iphone4", 640);
		put(a, Math.min(metrics.widthPixels, metrics.heightPixels));
	}
}
