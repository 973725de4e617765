package com.g5e;

import android.webkit.JavascriptInterface;

/**
 * The "KDWebWindow" script bridge: hands a script's result to the waiting runScript.
 */
final class WebWindowScriptBridge {
	final KDNativeWebWindow m_Window;

	WebWindowScriptBridge(KDNativeWebWindow window) {
		m_Window = window;
	}

	@JavascriptInterface
	public void onScriptResult(String result) {
		// runScript waits on this same array. The result is stored before notifyAll, so a woken
		// waiter finds it.
		synchronized (m_Window.m_ScriptResult) {
			m_Window.m_ScriptResult[0] = result;
			m_Window.m_ScriptResult.notifyAll();
		}
	}
}
