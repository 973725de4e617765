package com.g5e;

import android.net.Uri;

/**
 * One download's state; status and reason take DownloadManager's codes.
 */
public final class DownloadInfo {
	public long id;
	public String title;
	public String description;
	public Uri uri;
	/**
	 * HttpDownloadBackend uses -1 while the length is unknown.
	 */
	public long totalSize;
	public Uri localUri;
	public int status;
	public int reason;
	public long bytesSoFar;
	public long lastModified;
}
