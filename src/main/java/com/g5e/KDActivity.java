/*
 * Base activity that sets up a fullscreen RGBA_8888 window and shows an optional splash image
 * until the first real content view arrives. setContentView and addContentView both go through
 * onContentViewAdded. While the splash view exists, each new view is added beside it, the splash
 * is kept on top, and a SplashRemover for it is posted one second later. onCreate fills
 * m_DisplayMetrics in landscape form for subclasses. The kd* helpers return data paths, the locale
 * and URL-launch results, and metadata, the overlay layout and the download backend are looked up
 * or created on demand.
 */
package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;

public class KDActivity extends Activity {
	/**
	 * View ids: the splash is found by SPLASH_VIEW_ID in onContentViewAdded; MAIN_VIEW_ID is left
	 * for the main view a subclass creates.
	 */
	protected final static int			MAIN_VIEW_ID			= 0;
	protected final static int			SPLASH_VIEW_ID			= 1;

	private AbsoluteLayout				m_AbsoluteLayout;

	private DownloadBackend				m_DownloadManager;

	/**
	 * Filled in onCreate with width as the longer screen side and height as the shorter one.
	 */
	protected final DisplayMetrics		m_DisplayMetrics		= new DisplayMetrics();

	protected final Handler				m_Handler				= new Handler();

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		if (!onContentViewAdded(view, params)) {
			super.addContentView(view, params);
		}
	}

	/**
	 * Returns null when the package has no drawable/logo resource, because getIdentifier gives 0,
	 * and onCreate then shows no splash. Metadata KD_SPLASH_FILL set to "true" stretches the image
	 * with FIT_XY; otherwise the default scale type is kept.
	 */
	protected View createSplash() {
		ImageView splash = null;

		final int splashResourceId = getResources().getIdentifier("drawable/logo", null, getPackageName());
		if (splashResourceId != 0) {
			splash = new ImageView(this);
			splash.setImageResource(splashResourceId);
			splash.setId(SPLASH_VIEW_ID);

			final String valueStr = getMetaDataString("KD_SPLASH_FILL");
			if (valueStr != null && Boolean.parseBoolean(valueStr)) {
				splash.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}

		return splash;
	}

	/**
	 * Created once, then cached. It goes through the overridden addContentView, so while a splash
	 * is up the layout is slotted in beneath it.
	 */
	AbsoluteLayout getAbsoluteLayout() {
		if (m_AbsoluteLayout == null) {
			m_AbsoluteLayout = new AbsoluteLayout(this);
			addContentView(m_AbsoluteLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));
		}
		return m_AbsoluteLayout;
	}

	/**
	 * Prefers the system download service and falls back to the HTTP backend when getSystemService
	 * returns null. The chosen backend is cached for later calls.
	 */
	DownloadBackend getDownloadManager() {
		if (m_DownloadManager == null) {
			final Object systemService = getSystemService(Context.DOWNLOAD_SERVICE);
			if (systemService != null) {
				m_DownloadManager = new DownloadManagerBackend(systemService);
			}
		}

		if (m_DownloadManager == null) {
			m_DownloadManager = new HttpDownloadBackend(this);
		}

		return m_DownloadManager;
	}

	/**
	 * Reads meta-data declared on this activity's component and converts any value type with
	 * toString, so a boolean true comes back as "true". A missing bundle, a missing key or
	 * NameNotFoundException all yield null.
	 */
	String getMetaDataString(String key) {
		String result = null;

		try {
			final Bundle metaData = getPackageManager().getActivityInfo(getIntent().getComponent(),
					PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				Object value = metaData.get(key);
				if (value != null) {
					result = value.toString();
				}
			}
		} catch (final PackageManager.NameNotFoundException e) {
			;
		}

		return result;
	}

	protected void hideSplash(View splash) {
		// The splash stays visible for another 1000 ms after content is added.
		m_Handler.postDelayed(new SplashRemover(this, splash), 1000);
	}

	String kdGetExternalDataPath() {
		String result = null;

		try {
			// If this call throws, the path is rebuilt from the external storage root. That
			// fallback ends in "/", but the normal result does not.
			result = getExternalFilesDir(null).getAbsolutePath();
		} catch (final Throwable e) {
			result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
					+ getPackageName() + "/files/";
		}

		return result;
	}

	String kdGetInternalDataPath() {
		String result = null;

		try {
			result = getFilesDir().getAbsolutePath();
		} catch (final Throwable e) {
			result = Environment.getDataDirectory().getAbsolutePath() + "/data/" + getPackageName() + "/files/";
		}

		return result;
	}

	String kdGetLocale() {
		// Locale.toString form, for example "en_US".
		return Locale.getDefault().toString();
	}

	// Mail apps read the recipient extras as String arrays.
	private static String[] addresses(String recipients) {
		return recipients == null ? null : new String[] { recipients };
	}

	/**
	 * Returns 0 once startActivity succeeds and -1 on any exception. A string with no scheme makes
	 * getScheme return null, and the resulting exception is caught. Example:
	 * "mailto:x?body=<html>hi" becomes an ACTION_SEND chooser with HTML text, while
	 * "mailto:x?body=hi" stays a plain ACTION_VIEW.
	 */
	int kdOpenURL(String str) {
		int result = -1;

		try {
			final Uri uri = Uri.parse(str);
			Intent intent;
			intent = new Intent(Intent.ACTION_VIEW, uri);

			if (uri.getScheme().equals("mailto")) {
				final String body = SystemUtils.getQueryParameter(str, "body");
				// HTML bodies are sent through a chooser as rich text
				if (body != null && body.startsWith("<html>")) {
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/html");
					intent.putExtra(Intent.EXTRA_EMAIL, addresses(SystemUtils.getQueryParameter(str, "to")));
					intent.putExtra(Intent.EXTRA_SUBJECT, SystemUtils.getQueryParameter(str, "subject"));
					intent.putExtra(Intent.EXTRA_CC, addresses(SystemUtils.getQueryParameter(str, "cc")));
					intent.putExtra(Intent.EXTRA_BCC, addresses(SystemUtils.getQueryParameter(str, "bcc")));
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

					intent = Intent.createChooser(intent, null);
				}
			}

			startActivity(intent);

			result = 0;
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns true only when a splash is still present, after adding the view itself. Callers then
	 * skip their own super call. With no splash or a null view it returns false, and the caller
	 * adds or sets the view normally.
	 */
	protected boolean onContentViewAdded(View view, ViewGroup.LayoutParams params) {
		boolean handled = false;

		if (view != null) {
			final View splash = findViewById(SPLASH_VIEW_ID);
			if (splash != null) {
				// addContentView is used even for setContentView calls, so the splash is not
				// replaced.
				super.addContentView(view, params);
				splash.bringToFront();
				hideSplash(splash);

				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Metrics are swapped into landscape form: a portrait 480x800 display is stored as
		// 800x480.
		getWindowManager().getDefaultDisplay().getMetrics(m_DisplayMetrics);
		final int width = m_DisplayMetrics.widthPixels;
		final int height = m_DisplayMetrics.heightPixels;
		m_DisplayMetrics.widthPixels = Math.max(width, height);
		m_DisplayMetrics.heightPixels = Math.min(width, height);

		// On API 11 and 12 only, the stored height is reduced by 48 pixels, so 480 becomes 432.
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB
				|| android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			m_DisplayMetrics.heightPixels -= 48;
		}

		// Window features must be requested before any content view is set, which is why this
		// comes before the splash is shown.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final View splash = createSplash();
		if (splash != null) {
			setContentView(splash);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (!onContentViewAdded(view, params)) {
			super.setContentView(view, params);
		}
	}
}
