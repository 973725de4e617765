/*
 * Implements DownloadBackend on the Android DownloadManager service: enqueue turns a
 * DownloadRequest into a platform request, query copies rows of the download table into
 * DownloadInfo objects, and remove drops entries and deletes their local files. The constructor
 * takes the manager as Object and casts it, so any other type fails there with ClassCastException.
 * remove relies on query to learn local paths before the platform entries are gone.
 */
package com.g5e;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class DownloadManagerBackend extends DownloadBackend {
	private DownloadManager manager;

	public DownloadManagerBackend(final Object manager) {
		this.manager = (DownloadManager) manager;
	}

	@Override
	public int remove(final long... ids) {
		// Queried before removal because once the manager drops the entries their local URIs can
		// no longer be read from it.
		final Iterable<DownloadInfo> data = this.query(0, ids);
		final int itemsRemoved = this.manager.remove(ids);
		for (final DownloadInfo info : data) {
			// Each local URI is converted to a java.io.File and deleted; any exception for one
			// entry, such as one with no local URI, is printed and the loop goes on, and the
			// return value counts only the entries the manager removed.
			try {
				new File(new URI(info.localUri.toString())).delete();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return itemsRemoved;
	}

	@Override
	public long enqueue(final DownloadRequest request) {
		final DownloadManager.Request downloadRequest = new DownloadManager.Request(
				request.uri);
		downloadRequest.setDestinationUri(request.destinationUri);
		downloadRequest.setTitle(request.title);
		downloadRequest.setDescription(request.description);
		downloadRequest.setShowRunningNotification(request.showRunningNotification);
		downloadRequest.setVisibleInDownloadsUi(true);
		for (final Pair<String, String> header : request.headers) {
			downloadRequest.addRequestHeader(header.first, header.second);
		}
		return this.manager.enqueue(downloadRequest);
	}

	@Override
	public Iterable<DownloadInfo> query(final int statusFilter,
			final long... ids) {
		final DownloadManager.Query query = new DownloadManager.Query();
		// Null or empty ids and a zero status filter each mean no filtering, so query(0) lists
		// every download known to the manager.
		if (ids != null && ids.length != 0) {
			query.setFilterById(ids);
		}
		if (statusFilter != 0) {
			query.setFilterByStatus(statusFilter);
		}
		final Cursor cursor = manager.query(query);
		final List<DownloadInfo> result = new ArrayList<DownloadInfo>(
				cursor.getCount());

		// Column indexes are resolved once before iterating; getColumnIndexOrThrow fails at once
		// if a column is missing.
		final int _id = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
		final int title = cursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
		final int description = cursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION);
		final int uri = cursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_URI);
		final int totalSize = cursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
		final int localUri = cursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
		final int status = cursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
		final int reason = cursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
		final int bytesSoFar = cursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		final int lastModified = cursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			final DownloadInfo info = new DownloadInfo();
			info.id = cursor.getLong(_id);
			info.title = cursor.getString(title);
			info.description = cursor.getString(description);
			final String uriString = cursor.getString(uri);
			// A null URI string stays null instead of being parsed.
			info.uri = uriString != null ? Uri.parse(uriString) : null;
			info.totalSize = cursor.getLong(totalSize);
			final String localUriString = cursor.getString(localUri);
			info.localUri = localUriString != null ? Uri
					.parse(localUriString) : null;
			info.status = cursor.getInt(status);
			info.reason = cursor.getInt(reason);
			info.bytesSoFar = cursor.getLong(bytesSoFar);
			info.lastModified = cursor.getLong(lastModified);
			result.add(info);
		}
		// The cursor is closed after every row has been copied, so the returned list does not
		// depend on it.
		cursor.close();
		return result;
	}
}
