package com.g5e;

import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * What the engine asks to download: uri into destinationUri, sending headers.
 */
public final class DownloadRequest {
	public Uri uri;
	public Uri destinationUri;
	public String title;
	public String description;
	public boolean showRunningNotification;
	/**
	 * Starts as an empty list rather than null, because both backends iterate it without a null
	 * check.
	 */
	public List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
}
