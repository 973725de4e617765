package com.g5e;

/**
 * The engine's downloads: DownloadManagerBackend over the system's DownloadManager, or
 * HttpDownloadBackend where the system has no download service.
 */
public abstract class DownloadBackend {
	public abstract long enqueue(DownloadRequest request);

	/**
	 * In both backends, a statusFilter of 0 and null or empty ids each mean no filter.
	 */
	public abstract Iterable<DownloadInfo> query(int statusFilter, long... ids);

	public abstract int remove(long... ids);
}
