/*
 * WebView that native code drives through an int handle. The constructor turns on JavaScript and
 * DOM storage, sets the database path, adds the page and chrome clients, and registers the
 * KDWebWindow script bridge on API 17 and above. Native code places the view with frameChanged,
 * attaches it with realize and loads content with loadUrl or loadHtml. runScript waits on
 * m_ScriptResult, which the bridge is expected to fill. Back key events are forwarded to the
 * parent window set by realize(KDNativeWindow).
 */
package com.g5e;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

public class KDNativeWebWindow extends WebView {
	protected boolean m_IsRealized;
	protected ProgressBar m_LoadingIndicator;
	protected int m_NativeHandle;
	protected View m_ParentWindow;
	/**
	 * The single slot serves as both the lock and the result holder shared between runScript and
	 * the script bridge.
	 */
	protected String[] m_ScriptResult = new String[1];

	public KDNativeWebWindow(Context context, int nativeHandle) {
		super(context);
		this.m_NativeHandle = nativeHandle;
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
		this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		this.setBackgroundColor(-16764058);
		this.setWebViewClient(new WebWindowClient(this));
		this.setWebChromeClient(new WebWindowChromeClient(this));
		WebSettings webSettings = this.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabasePath(context.getDatabasePath("web").getParent());
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// On xlarge screens, a fixed suffix is inserted before the first closing parenthesis of
		// the user agent.
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) != 0) {
			webSettings.setUserAgentString(
					webSettings.getUserAgentString().replaceFirst("\\)", " like Xoom\\)"));
		}

		// Before API 17 a page could reach any public method of the bridge through reflection, so
		// the bridge is added only from API 17 on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.addJavascriptInterface(new WebWindowScriptBridge(this), "KDWebWindow");
		}
	}

	/**
	 * A throwaway WebView is used because clearCache(true) clears the shared cache, disk files
	 * included, and then the view is destroyed.
	 */
	public static void flushCache(Context context) {
		WebView webView = new WebView(context);
		webView.clearCache(true);
		webView.destroy();
	}

	static native void kdHandlePageFinished(int nativeHandle);

	static native void kdHandlePageStarted(int nativeHandle);

	static native void kdHandleReceivedError(int nativeHandle);

	static native boolean kdHandleUrlLoad(int nativeHandle, String url);

	@SuppressWarnings("deprecation")
	@Override
	public void destroy() {
		// The view is removed from its parent only if realize attached it. The parent link is
		// cleared so back keys stop being forwarded.
		if (this.m_IsRealized) {
			((ViewGroup) this.getParent()).removeView(this);
			this.m_IsRealized = false;
			this.m_ParentWindow = null;
		}

		this.m_NativeHandle = 0;
		super.destroy();
	}

	/**
	 * Returns true only when the frame already matches. Otherwise it stores the new frame,
	 * requests layout and returns false. Calling with (10, 20, 300, 200) twice returns false and
	 * then true.
	 */
	public boolean frameChanged(int leftMargin, int topMargin, int width, int height) {
		LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
		boolean sized = false;
		if (leftMargin == layoutParams.x && topMargin == layoutParams.y && width == layoutParams.width
				&& height == layoutParams.height) {
			sized = true;
		} else {
			layoutParams.x = leftMargin;
			layoutParams.y = topMargin;
			layoutParams.width = width;
			layoutParams.height = height;
			requestLayout();
		}

		return sized;
	}

	public void loadHtml(String source) {
		if (this.m_LoadingIndicator != null) {
			this.m_LoadingIndicator.setVisibility(View.VISIBLE);
		}

		// A null base URL is passed, and the source is treated as UTF-8 HTML.
		this.loadDataWithBaseURL(null, source, "text/html", "utf-8", null);
	}

	@Override
	public void loadUrl(String url) {
		if (this.m_LoadingIndicator != null) {
			this.m_LoadingIndicator.setVisibility(View.VISIBLE);
		}

		super.loadUrl(url);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back keys go to the parent window only after realize(KDNativeWindow). All other keys get
		// the default WebView handling.
		return keyCode == KeyEvent.KEYCODE_BACK && this.m_ParentWindow != null
				? this.m_ParentWindow.onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
	}

	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK && this.m_ParentWindow != null
				? this.m_ParentWindow.onKeyMultiple(keyCode, count, event) : super.onKeyMultiple(keyCode, count, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK && this.m_ParentWindow != null
				? this.m_ParentWindow.onKeyUp(keyCode, event) : super.onKeyUp(keyCode, event);
	}

	/**
	 * Attaching is done only once; later calls just return true.
	 */
	public boolean realize(AbsoluteLayout parentWindow) {
		if (!this.m_IsRealized) {
			parentWindow.addView(this);
			this.requestFocus();
			this.m_IsRealized = true;
		}

		return this.m_IsRealized;
	}

	public boolean realize(KDNativeWindow parentWindow) {
		this.m_ParentWindow = parentWindow;
		return this.realize(parentWindow.getAbsoluteLayout());
	}

	/**
	 * Escapes backslashes and single quotes, flattens newlines and wraps the script in eval inside
	 * try/catch: a'b becomes eval('a\'b'). The slot is cleared before loading and read after
	 * waiting up to 2000 ms, so a timeout or a page exception yields null.
	 */
	public String runScript(String script) throws InterruptedException {
		StringBuilder sb = new StringBuilder();
		sb.append("javascript:try{").append("KDWebWindow.onScriptResult(eval('")
				.append(script.replace("\\", "\\\\").replace('\n', ' ').replace("'", "\\\'"))
				.append("'));}catch(e){").append("console.log(e);")
				.append("KDWebWindow.onScriptResult(null);").append("}");
		synchronized (this.m_ScriptResult) {
			this.m_ScriptResult[0] = null;
			this.loadUrl(sb.toString());
			this.m_ScriptResult.wait(2000);
		}
		return this.m_ScriptResult[0];
	}

	/**
	 * The indicator is created hidden as a child view, and loadUrl or loadHtml make it visible.
	 * The method returns the requested state.
	 */
	public boolean setLoadingIndicatorEnabled(boolean enabled) {
		if (enabled) {
			if (this.m_LoadingIndicator == null) {
				this.m_LoadingIndicator = new LoadingIndicator(this, this.getContext());
				this.m_LoadingIndicator.setLayoutParams(
						new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
				this.m_LoadingIndicator.setIndeterminate(true);
				this.m_LoadingIndicator.setVisibility(View.INVISIBLE);
				this.addView(this.m_LoadingIndicator);
			}
		} else if (this.m_LoadingIndicator != null) {
			this.removeView(this.m_LoadingIndicator);
			this.m_LoadingIndicator = null;
		}

		return enabled;
	}
}
