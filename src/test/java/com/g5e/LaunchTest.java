/*
 * Checks the launch sequence: the splash shows first, the engine initialises and shows its window
 * within one second of looper time, and the splash is gone a couple of frames later. Also checks
 * that -2x is added only when the screen's short side reaches the 640 listed for iphone4: 720 gets
 * it, 480 does not.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchInitialisesTheEngineAndItsWindowReplacesTheSplash() {
		final MainActivity activity = Launch.start();
		assertNotNull(activity.findViewById(KDActivity.SPLASH_VIEW_ID));
		assertNull(activity.kdMainWindow());

		Launch.run(1000);
		assertTrue(activity.isNativeInitialized());
		// The log must show init, window realisation, resume and focus, in that order.
		assertTrue(EngineLog.take().contains("init 470x320\nwindow realized\nresume\nfocus on\n"));
		assertTrue(activity.kdMainWindow().isShown());
		// Before the splash goes, the main window sits in the same parent as the splash.
		assertSame(activity.findViewById(KDActivity.SPLASH_VIEW_ID).getParent(), activity.kdMainWindow().getParent());

		// The extra two frames let the splash removal task run after the engine's loop.
		Launch.run(1000 + 2 * Launch.FRAME_MILLIS);
		assertNull(activity.findViewById(KDActivity.SPLASH_VIEW_ID));
	}

	@Test
	public void commandLineAsksForDoubleSizeArtOnlyFromIphone4Height() {
		RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi");
		MainActivity activity = Launch.start();
		activity.initCommandLine();
		assertEquals(Arrays.asList("com.g5e", "-2x"), Arrays.asList(activity.m_CommandLine));

		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land-mdpi");
		activity = Launch.start();
		activity.initCommandLine();
		assertEquals(Arrays.asList("com.g5e"), Arrays.asList(activity.m_CommandLine));
	}
}
