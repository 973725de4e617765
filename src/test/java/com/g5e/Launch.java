package com.g5e;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.android.vending.billing.MarketBillingService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Launches MainActivity as the host does and runs its main looper, for the start and the tests.
 * The engine's main loop re-posts itself at once, so idle() would never return: the looper runs a
 * task at a time, its clock advancing a frame after each.
 */
final class Launch {
	/**
	 * 16 ms is about one frame at 60 per second.
	 */
	static final long FRAME_MILLIS = 16;

	/** Creates, starts and resumes MainActivity and gives it window focus. */
	static MainActivity start() {
		// windowFocusChanged(true) is what puts "focus on" into the engine's log.
		return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
	}

	/** Registers the Market stand-in for the Market's billing intent. */
	static MarketBillingService market(MainActivity activity) {
		final MarketBillingService market = new MarketBillingService(activity);
		// bindService finds the Market service only for an intent with this action and package.
		final Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		intent.setPackage("com.android.vending");
		Shadows.shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", MarketBillingService.class.getName()), market);
		return market;
	}

	/** Runs the main looper a task at a time for the next millis of its clock, a frame after each. */
	static void run(long millis) {
		final ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
		final long end = SystemClock.uptimeMillis() + millis;
		while (SystemClock.uptimeMillis() < end) {
			final Duration next = looper.getNextScheduledTaskTime();
			// A zero time means nothing is scheduled. Only tasks due before end run.
			if (!next.isZero() && next.toMillis() <= end) {
				looper.runOneTask();
			}
			// The clock advances every pass, task or not, so run(1000) makes ceil(1000 / 16) = 63
			// passes.
			ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MILLIS));
		}
	}
}
