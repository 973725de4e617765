/*
 * Exercises both download backends. One test uses the system-backed backend on a normal
 * MainActivity, and the other uses an activity whose service lookup returns null for the download
 * service. The HTTP test runs a local server that answers 200 with a short body only for
 * /level.pak carrying the X-Auth header, and 404 otherwise. It then polls until each download
 * leaves pending and running, and checks that removal deletes the downloaded file.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/** MainActivity on a system with no download service. */
	public static class NoDownloadService extends MainActivity {
		@Override
		public Object getSystemService(String name) {
			return DOWNLOAD_SERVICE.equals(name) ? null : super.getSystemService(name);
		}
	}

	private static DownloadRequest request(String uri, File destination) {
		final DownloadRequest request = new DownloadRequest();
		request.uri = Uri.parse(uri);
		request.destinationUri = Uri.fromFile(destination);
		request.title = destination.getName();
		return request;
	}

	/**
	 * Polls every 10 ms for up to 10 seconds and returns the latest snapshot even if the download
	 * is still pending or running at the deadline. A stuck download therefore fails a status
	 * assertion instead of hanging the test.
	 */
	private static DownloadInfo awaitEnd(DownloadBackend downloads, long id) throws InterruptedException {
		DownloadInfo info = downloads.query(0, id).iterator().next();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& (info.status == DownloadManager.STATUS_PENDING || info.status == DownloadManager.STATUS_RUNNING);) {
			Thread.sleep(10);
			info = downloads.query(0, id).iterator().next();
		}
		return info;
	}

	@Test
	public void systemDownloadsAreEnqueuedQueriedAndRemovedWithTheirFiles() throws IOException {
		final MainActivity activity = Launch.start();
		final DownloadBackend downloads = activity.getDownloadManager();
		assertTrue(downloads instanceof DownloadManagerBackend);

		final File file = new File(activity.kdGetInternalDataPath(), "level.pak");
		assertTrue(file.createNewFile());
		// The file exists beforehand so that its deletion by remove can be checked.
		final long id = downloads.enqueue(request("http://127.0.0.1/level.pak", file));
		// A second download is enqueued so that, after the first is removed, query(0) with no ids
		// still finds one left.
		downloads.enqueue(request("http://127.0.0.1/other.pak", new File(file.getParent(), "other.pak")));

		final DownloadInfo info = downloads.query(0, id).iterator().next();
		assertEquals(id, info.id);
		assertEquals("level.pak", info.title);
		assertEquals(Uri.fromFile(file), info.localUri);
		assertEquals(DownloadManager.STATUS_PENDING, info.status);
		// Filtering by STATUS_SUCCESSFUL finds nothing because both downloads are still pending.
		assertFalse(downloads.query(DownloadManager.STATUS_SUCCESSFUL).iterator().hasNext());

		assertEquals(1, downloads.remove(id));
		assertFalse(file.exists());
		assertFalse(downloads.query(0, id).iterator().hasNext());
		assertTrue(downloads.query(0).iterator().hasNext());
	}

	@Test
	public void withNoDownloadServiceFilesAreFetchedOverHttp() throws Exception {
		final byte[] body = "level data".getBytes("UTF-8");
		// Port 0 lets the system pick a free port, which is read back for the base URL.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				final boolean found = exchange.getRequestURI().getPath().equals("/level.pak")
						&& "token".equals(exchange.getRequestHeaders().getFirst("X-Auth"));
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				final OutputStream out = exchange.getResponseBody();
				if (found) {
					out.write(body);
				}
				out.close();
			}
		});
		server.start();
		try {
			final KDActivity activity = Robolectric.buildActivity(NoDownloadService.class).setup().get();
			final DownloadBackend downloads = activity.getDownloadManager();
			final String base = "http://127.0.0.1:" + server.getAddress().getPort();
			final File file = new File(activity.kdGetInternalDataPath(), "level.pak");

			final DownloadRequest request = request(base + "/level.pak", file);
			// Without this header the server answers 404, so a successful download shows that the
			// request headers reached the connection.
			request.headers.add(new android.util.Pair<String, String>("X-Auth", "token"));
			final DownloadInfo done = awaitEnd(downloads, downloads.enqueue(request));
			assertEquals(DownloadManager.STATUS_SUCCESSFUL, done.status);
			// bytesSoFar sums the chunks read, which must come to the 10 bytes of "level data".
			assertEquals(body.length, done.bytesSoFar);
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));

			final DownloadInfo missing = awaitEnd(downloads,
					downloads.enqueue(request(base + "/missing.pak", new File(file.getParent(), "missing.pak"))));
			assertEquals(DownloadManager.STATUS_FAILED, missing.status);
			// For a non-200 answer the backend records the HTTP code as the reason.
			assertEquals(404, missing.reason);

			// Both ids are removed in one call, and remove counts the missing download even though
			// its file was never written.
			assertEquals(2, downloads.remove(done.id, missing.id));
			assertFalse(file.exists());
		} finally {
			// Stops the server even when an assertion fails.
			server.stop(0);
		}
	}
}
