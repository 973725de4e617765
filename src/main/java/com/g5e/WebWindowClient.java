/*
 * Forwards the WebView's page events to native functions, each keyed by the window's native
 * handle, and lets native code decide about each URL the page wants to load.
 */
package com.g5e;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web window's client: hands page events to native code.
 */
final class WebWindowClient extends WebViewClient {
	final KDNativeWebWindow m_Window;

	WebWindowClient(KDNativeWebWindow window) {
		m_Window = window;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		KDNativeWebWindow.kdHandlePageStarted(m_Window.m_NativeHandle);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		KDNativeWebWindow.kdHandlePageFinished(m_Window.m_NativeHandle);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		KDNativeWebWindow.kdHandleReceivedError(m_Window.m_NativeHandle);
	}

	/**
	 * When kdHandleUrlLoad returns true, the WebView does not load the URL itself; when it returns
	 * false, loading goes on as usual.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return KDNativeWebWindow.kdHandleUrlLoad(m_Window.m_NativeHandle, url);
	}
}
