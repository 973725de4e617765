package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WindowsTest {
	private MainActivity m_Activity;

	@Before
	public void launch() {
		m_Activity = Launch.start();
		Launch.run(1000);
		EngineLog.take();
	}

	@Test
	public void mainWindowFitsItsBufferToTheViewKeepingProportions() {
		// A 480x320 buffer in an 800x480 view is limited by height, with a scale of 480/320 = 1.5,
		// so it measures 480*1.5 = 720 wide and 480 high.
		final KDNativeWindow window = m_Activity.kdCreateWindow(7);
		window.surfaceChanged(window.getHolder(), 0, 480, 320);
		window.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		assertEquals(720, window.getMeasuredWidth());
		assertEquals(480, window.getMeasuredHeight());

		// The 760x460 buffer is expected at its own size, not at the 793x480 that filling the 480
		// height would give.
		window.surfaceChanged(window.getHolder(), 0, 760, 460);
		window.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		assertEquals(760, window.getMeasuredWidth());
		assertEquals(460, window.getMeasuredHeight());
	}

	@Test
	public void keysReachTheEngineWithTheirCharacters() {
		final KDNativeWindow window = m_Activity.kdMainWindow();
		// Keycodes 66 and 67 are Android's ENTER and DEL; Enter is expected to add characters 13
		// and 10 (carriage return, line feed), and Delete character 8.
		window.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		window.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("key 0 66\nchar 13\nchar 10\nkey 0 67\nchar 8\n", EngineLog.take());

		// Deleting three characters before the cursor is expected to log a single delete, key 0 67
		// with char 8, followed by key 1 67.
		window.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(3, 0);
		assertEquals("key 0 67\nchar 8\nkey 1 67\n", EngineLog.take());
	}

	@Test
	public void webWindowStandsInTheActivityLayoutAndKeepsItsFrame() {
		final KDNativeWebWindow webWindow = m_Activity.kdCreateWebWindow(9);
		assertTrue(webWindow.realize(m_Activity.kdMainWindow()));
		assertSame(m_Activity.getAbsoluteLayout(), webWindow.getParent());

		// frameChanged answers true only when the frame equals the last one set: the first call
		// and the height change from 200 to 210 give false, and the repeat gives true.
		assertFalse(webWindow.frameChanged(10, 20, 300, 200));
		assertTrue(webWindow.frameChanged(10, 20, 300, 200));
		assertFalse(webWindow.frameChanged(10, 20, 300, 210));
	}

	@Test
	public void pageLoadShowsTheIndicatorUntilFullProgressAndReachesTheEngine() {
		final KDNativeWebWindow webWindow = m_Activity.kdCreateWebWindow(9);
		webWindow.setLoadingIndicatorEnabled(true);
		webWindow.loadUrl("http://127.0.0.1/");
		assertEquals(View.VISIBLE, webWindow.m_LoadingIndicator.getVisibility());

		final ShadowWebView shadow = Shadows.shadowOf(webWindow);
		// The indicator stays up at 60 percent and hides only at 100.
		shadow.getWebChromeClient().onProgressChanged(webWindow, 60);
		assertEquals(View.VISIBLE, webWindow.m_LoadingIndicator.getVisibility());
		shadow.getWebChromeClient().onProgressChanged(webWindow, 100);
		assertEquals(View.INVISIBLE, webWindow.m_LoadingIndicator.getVisibility());

		shadow.getWebViewClient().onPageStarted(webWindow, "http://127.0.0.1/", null);
		shadow.getWebViewClient().onPageFinished(webWindow, "http://127.0.0.1/");
		shadow.getWebViewClient().onReceivedError(webWindow, -2, "unreachable", "http://127.0.0.1/next");
		assertEquals("page started\npage finished\npage error\n", EngineLog.take());
		// False means the web window leaves the WebView to load the link itself.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webWindow, "http://127.0.0.1/next"));

		// loadHtml must pass the markup, including %, # and the accented letter, unchanged to
		// loadDataWithBaseURL, which unlike loadData needs no percent-escaping.
		webWindow.loadHtml("<p>100% #1 caf\u00e9</p>");
		assertEquals("<p>100% #1 caf\u00e9</p>", shadow.getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void runScriptReturnsWhatTheBridgeHandsBackFromAnotherThread() throws Exception {
		final KDNativeWebWindow webWindow = m_Activity.kdCreateWebWindow(9);
		final ShadowWebView shadow = Shadows.shadowOf(webWindow);
		// runScript blocks the test thread until a result arrives, so this thread gives the
		// answer: it spins until the script has been loaded as a URL, then calls the bridge
		// registered as KDWebWindow.
		final Thread browser = new Thread(new Runnable() {
			@Override
			public void run() {
				while (shadow.getLastLoadedUrl() == null) {
					Thread.yield();
				}
				((WebWindowScriptBridge) shadow.getJavascriptInterface("KDWebWindow")).onScriptResult("42");
			}
		});
		browser.start();
		assertEquals("42", webWindow.runScript("6 * 7"));
		assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));
		// Joining keeps the helper thread from outliving the test.
		browser.join();
	}
}
