/*
 * Runs each enqueued download on its own thread, fetching the URI over HTTP into the destination
 * file and keeping a DownloadInfo per id for query and remove to read. Callers and the download
 * threads share the maps and the infos. Every change to the maps, and every write to an info's
 * fields after enqueue, goes through methods synchronized on this backend. query hands out copies,
 * so callers get a snapshot and not fields a worker is still updating. Removing a download
 * interrupts its worker and deletes its file.
 */
package com.g5e;

import android.app.DownloadManager;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Downloads on its own threads, where the system has no download service.
 */
final class HttpDownloadBackend extends DownloadBackend {
	final KDActivity m_Activity;
	/**
	 * A TreeMap keeps the infos ordered by id, so query lists downloads in the order they were
	 * enqueued.
	 */
	private final Map<Long, DownloadInfo> m_Downloads = new TreeMap<Long, DownloadInfo>();
	private final Map<Long, Thread> m_Threads = new HashMap<Long, Thread>();
	private long m_LastId;

	HttpDownloadBackend(KDActivity activity) {
		m_Activity = activity;
	}

	@Override
	public synchronized long enqueue(final DownloadRequest request) {
		final DownloadInfo info = new DownloadInfo();
		// The pre-increment makes the first id 1, so 0 never names a download.
		info.id = ++m_LastId;
		info.title = request.title;
		info.description = request.description;
		info.uri = request.uri;
		info.localUri = request.destinationUri;
		// -1 means the size is unknown until the response arrives; getContentLength also gives -1
		// when the server sends no length.
		info.totalSize = -1;
		info.status = DownloadManager.STATUS_PENDING;
		info.lastModified = System.currentTimeMillis();
		m_Downloads.put(info.id, info);

		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				download(info, request);
			}
		});
		// The thread is registered before it starts, so each id that enqueue returns has an entry
		// in both maps for remove to use.
		m_Threads.put(info.id, thread);
		thread.start();
		return info.id;
	}

	private void download(final DownloadInfo info, final DownloadRequest request) {
		// The result starts as failed with an unknown error. Only a complete copy that was not
		// interrupted turns it into success, and a non-200 answer puts the HTTP code in reason,
		// e.g. 404 for a missing file.
		int status = DownloadManager.STATUS_FAILED;
		int reason = DownloadManager.ERROR_UNKNOWN;
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
			for (final Pair<String, String> header : request.headers) {
				connection.addRequestProperty(header.first, header.second);
			}
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				reason = code;
			} else {
				update(info, DownloadManager.STATUS_RUNNING, 0, connection.getContentLength(), 0);
				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(new File(new URI(request.destinationUri.toString())));
				final byte[] buffer = new byte[8192];
				int count;
				try {
					// Interruption is checked after each read, so remove can stop the copy between
					// buffers. bytesSoFar grows by each chunk, so a 10-byte body read in one go
					// gives 10.
					while ((count = in.read(buffer)) != -1 && !Thread.currentThread().isInterrupted()) {
						out.write(buffer, 0, count);
						update(info, DownloadManager.STATUS_RUNNING, 0, info.totalSize, count);
					}
				} finally {
					out.close();
					in.close();
				}
				// An interrupted copy keeps the failed status, even though its streams closed
				// normally.
				if (!Thread.currentThread().isInterrupted()) {
					status = DownloadManager.STATUS_SUCCESSFUL;
					reason = 0;
				}
			}
			connection.disconnect();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// This runs on every path, so an info doesn't stay pending or running once its thread
		// ends. totalSize passes through unchanged and no bytes are added.
		update(info, status, reason, info.totalSize, 0);
	}

	@Override
	public synchronized Iterable<DownloadInfo> query(final int statusFilter, final long... ids) {
		final List<DownloadInfo> result = new ArrayList<DownloadInfo>();
		for (final DownloadInfo info : m_Downloads.values()) {
			// A null or empty ids array selects every download; otherwise only the listed ids are
			// selected.
			boolean listed = ids == null || ids.length == 0;
			for (int i = 0; !listed && i < ids.length; i++) {
				listed = ids[i] == info.id;
			}
			// A filter of 0 accepts any status. Otherwise it is a bit mask over DownloadManager's
			// one-bit status codes, so STATUS_SUCCESSFUL matches only finished downloads.
			if (listed && (statusFilter == 0 || (info.status & statusFilter) != 0)) {
				final DownloadInfo copy = new DownloadInfo();
				copy.id = info.id;
				copy.title = info.title;
				copy.description = info.description;
				copy.uri = info.uri;
				copy.totalSize = info.totalSize;
				copy.localUri = info.localUri;
				copy.status = info.status;
				copy.reason = info.reason;
				copy.bytesSoFar = info.bytesSoFar;
				copy.lastModified = info.lastModified;
				result.add(copy);
			}
		}
		return result;
	}

	@Override
	public synchronized int remove(final long... ids) {
		int itemsRemoved = 0;
		// Going through query with filter 0 means unknown ids are skipped and not counted.
		// Removing map entries inside the loop works because query returned a separate list.
		for (final DownloadInfo info : query(0, ids)) {
			m_Downloads.remove(info.id);
			// Interrupting the worker ends its copy loop after the current buffer.
			m_Threads.remove(info.id).interrupt();
			try {
				new File(new URI(info.localUri.toString())).delete();
			} catch (final Exception e) {
				e.printStackTrace();
			}
			itemsRemoved++;
		}
		return itemsRemoved;
	}

	/**
	 * Being synchronized puts the worker's writes under the same lock that query copies under.
	 */
	private synchronized void update(final DownloadInfo info, final int status, final int reason,
			final long totalSize, final int bytesRead) {
		info.status = status;
		info.reason = reason;
		info.totalSize = totalSize;
		info.bytesSoFar += bytesRead;
		info.lastModified = System.currentTimeMillis();
	}
}
