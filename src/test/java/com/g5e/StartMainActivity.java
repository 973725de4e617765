package com.g5e;

import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start (README: mvn test -Dtest=StartMainActivity), not one of the tests: launches the app
 * under Robolectric on a 1280x720 landscape display with the Market stand-in, runs its main loop
 * for two seconds (and the two frames the splash task waits behind the loop) and prints what it
 * did; then calls the engine's other jobs once, as the engine would. It never destroys the activity: onDestroy ends the process, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartMainActivity {
	@Test
	public void start() throws Exception {
		final MainActivity activity = Launch.start();
		// Registered before the loop runs, so any bind to the Market reaches this service.
		Launch.market(activity);
		final View splash = activity.findViewById(KDActivity.SPLASH_VIEW_ID);
		System.out.println("[start] launched " + activity.getComponentName().flattenToShortString()
				+ ", splash shown: " + (splash != null && splash.isShown()));

		// The two extra frames let the splash removal run after two seconds of the loop.
		Launch.run(2000 + 2 * Launch.FRAME_MILLIS);

		System.out.println("[start] command line: " + Arrays.toString(activity.m_CommandLine));
		final KDNativeWindow window = activity.kdMainWindow();
		// Stops here with a message rather than failing on a null window below.
		assertNotNull("the engine made no main window", window);
		System.out.println("[start] main window " + window.getWidth() + "x" + window.getHeight() + ", shown: "
				+ window.isShown());
		System.out.println("[start] splash gone: " + (activity.findViewById(KDActivity.SPLASH_VIEW_ID) == null));

		final KDNativeWebWindow webWindow = activity.kdCreateWebWindow(2);
		// The web window is realized into the main window before it loads.
		webWindow.realize(window);
		webWindow.loadUrl("about:blank");
		System.out.println("[start] web window in " + webWindow.getParent().getClass().getSimpleName());

		final KDNativeStore store = activity.kdCreateStore(3);
		// 100 ms lets the billing support check be answered before the purchase starts.
		Launch.run(100);
		store.beginPurchase("com.g5e.item");
		Launch.run(100);
		// State 1 is CANCELED in PurchaseOutcome.
		System.out.println("[start] store: billing supported " + store.m_IsBillingSupported
				+ " (the Market stand-in answers unpaid: the purchase ends canceled, state 1)");

		final DownloadBackend downloads = activity.getDownloadManager();
		final DownloadRequest request = new DownloadRequest();
		request.uri = Uri.parse("http://localhost/data.pak");
		request.destinationUri = Uri.fromFile(new File(activity.kdGetInternalDataPath(), "data.pak"));
		// The status printed is whatever the first query sees, right after enqueue.
		final long id = downloads.enqueue(request);
		System.out.println("[start] " + downloads.getClass().getSimpleName() + " enqueued download " + id
				+ ", status " + downloads.query(0, id).iterator().next().status);

		final List<File> files = new ArrayList<File>();
		// The parent of the internal data path is the app's data folder, scanned with ScanFilter's
		// rules.
		KDLauncherActivity.scanDirectory(files, new File(activity.kdGetInternalDataPath()).getParentFile());
		System.out.println("[start] files in the app's data folder: " + files.size());
		// take() returns the log and empties it.
		System.out.println("[start] the engine got:\n" + EngineLog.take().trim());
	}
}
