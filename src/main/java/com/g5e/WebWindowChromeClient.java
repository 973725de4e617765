package com.g5e;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The web window's chrome client: hides the loading indicator once the page has loaded.
 */
final class WebWindowChromeClient extends WebChromeClient {
	final KDNativeWebWindow m_Window;

	WebWindowChromeClient(KDNativeWebWindow window) {
		m_Window = window;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// A progress of 100 marks a finished load. The indicator may be null, and it is only ever
		// hidden here.
		if (newProgress >= 100 && m_Window.m_LoadingIndicator != null) {
			m_Window.m_LoadingIndicator.setVisibility(View.INVISIBLE);
		}
	}
}
