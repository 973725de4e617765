/*
 * Unlike the real DownloadManager, whose remove also deletes any downloaded file, remove here
 * drops only the in-memory row, and ids start again from 1 for each new shadow instance.
 */
package com.android.providers.downloads;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the system's download provider behind DownloadManager, as a Robolectric shadow:
 * Robolectric's own answers no last_modified_timestamp column. It keeps the enqueued requests and
 * answers query, with every column DownloadManagerBackend reads, and remove; it downloads nothing,
 * so every download stays pending.
 */
@Implements(DownloadManager.class)
public class DownloadProviderShadow {
	private final Map<Long, Object[]> m_Rows = new TreeMap<Long, Object[]>();
	private long m_LastId;

	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		final long id = ++m_LastId;
		final Uri uri = ReflectionHelpers.getField(request, "mUri");
		final Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
		final CharSequence title = ReflectionHelpers.getField(request, "mTitle");
		final CharSequence description = ReflectionHelpers.getField(request, "mDescription");
		m_Rows.put(id, new Object[] { id, title == null ? null : title.toString(),
				description == null ? null : description.toString(), uri.toString(), -1L,
				destination == null ? null : destination.toString(), DownloadManager.STATUS_PENDING, 0, 0L,
				System.currentTimeMillis() });
		return id;
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		final long[] ids = ReflectionHelpers.getField(query, "mIds");
		final Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
		final MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID,
				DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_URI,
				DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI,
				DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
				DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP });
		for (final Map.Entry<Long, Object[]> row : m_Rows.entrySet()) {
			boolean listed = ids == null;
			for (int i = 0; !listed && i < ids.length; i++) {
				listed = ids[i] == row.getKey();
			}
			if (listed && (statusFlags == null || (statusFlags & (Integer) row.getValue()[6]) != 0)) {
				cursor.addRow(row.getValue());
			}
		}
		return cursor;
	}

	@Implementation
	protected int remove(long... ids) {
		int removed = 0;
		for (final long id : ids) {
			if (m_Rows.remove(id) != null) {
				removed++;
			}
		}
		return removed;
	}
}
