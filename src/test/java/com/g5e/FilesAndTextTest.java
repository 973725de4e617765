/*
 * Tests file scanning, URL opening and the small text helpers: scanDirectory over a folder tree,
 * kdOpenURL for web and mailto links, SystemUtils.getQueryParameter, Properties.load and
 * CsvParser's quoted and multi-line fields.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FilesAndTextTest {
	private static File file(File folder, String name) throws IOException {
		final File file = new File(folder, name);
		// Parent folders are made first, so nested names such as art/texture.png work.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	@Test
	public void scanDirectoryKeepsFilesInSubFoldersAndLeavesOutOriginsAndDownloads() throws IOException {
		final File root = new File(Launch.start().kdGetExternalDataPath(), "assets");
		final File level = file(root, "level.pak");
		final File texture = file(root, "art/texture.png");
		// The .origin file and everything under the Downloads folder are expected to be left out,
		// while the file in the art sub-folder is kept.
		file(root, "art/texture.png.origin");
		file(root, "Downloads/update.pak");

		final List<File> results = new ArrayList<File>();
		KDLauncherActivity.scanDirectory(results, root);
		assertEquals(Set.of(level, texture), new HashSet<File>(results));

		// A folder that doesn't exist can't be listed, so listFiles gives null and scanDirectory
		// throws IOException.
		try {
			KDLauncherActivity.scanDirectory(results, new File(root, "missing"));
			fail("a folder that can't be listed was scanned");
		} catch (final IOException e) {
		}
	}

	@Test
	public void openUrlViewsLinksAndSendsHtmlMailThroughAChooser() {
		final MainActivity activity = Launch.start();
		assertEquals(0, activity.kdOpenURL("http://127.0.0.1/news"));
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/news"), started.getData());

		assertEquals(0, activity.kdOpenURL("mailto:?to=me%40example.com&subject=Score&body=%3Chtml%3E%3Cb%3E42%3C%2Fb%3E"));
		started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		final Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertArrayEquals(new String[] { "me@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertNull(mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML body is expected as styled text, so its plain string is just 42 without the
		// tags.
		assertEquals("42", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// A string with no scheme is expected to give -1.
		assertEquals(-1, activity.kdOpenURL("no-scheme"));
	}

	@Test
	public void queryParameterMatchesWholeNamesAndDecodes() {
		// The name must match whole: xa=1 is skipped, and a's value is 2.
		assertEquals("2", SystemUtils.getQueryParameter("app://x?xa=1&a=2", "a"));
		assertNull(SystemUtils.getQueryParameter("app://x?xa=1&a=2", "b"));
		assertNull(SystemUtils.getQueryParameter("app://x", "a"));
		// %20 decodes to a space and %26 to an ampersand, so an encoded ampersand does not split
		// the value.
		assertEquals("a b&c", SystemUtils.getQueryParameter("app://x?q=a%20b%26c", "q"));
	}

	@Test
	public void propertiesLoadEscapesContinuedLinesCommentsAndSeparators() throws IOException {
		final Properties properties = new Properties();
		properties.load(new StringReader("# comment\n! comment\nequals=1\ncolon:2\nspace 3\n  padded = 4 \n"
				+ "escaped\\ key=tab\\there\\u0041\\=\ncontinued = one, \\\n    two\nempty\n"));
		assertEquals("1", properties.getProperty("equals"));
		assertEquals("2", properties.getProperty("colon"));
		assertEquals("3", properties.getProperty("space"));
		// Blanks before the key and around the separator are dropped, but the space after 4 stays.
		assertEquals("4 ", properties.getProperty("padded"));
		assertEquals("tab\thereA=", properties.getProperty("escaped key"));
		// The continued line's leading blanks are dropped, which joins "one, " and "two".
		assertEquals("one, two", properties.getProperty("continued"));
		assertEquals("", properties.getProperty("empty"));
		// Seven keys, because the two comment lines add none.
		assertEquals(7, properties.size());
	}

	@Test
	public void csvParserHandlesQuotesAndFieldsRunningOntoTheNextLine() {
		final CsvParser parser = new CsvParser(',');
		assertArrayEquals(new String[] { "a", "b,c", "d" }, parser.parseLine("a,\"b,c\",d"));
		assertArrayEquals(new String[] { "say \"hi\"", "x" }, parser.parseLine("\"say \"\"hi\"\"\",x"));

		// An unclosed quote leaves the field open, so the call returns only the completed field.
		// The next call carries the open field on, joining the two lines with a newline.
		assertArrayEquals(new String[] { "1" }, parser.parseLine("1,\"first"));
		assertArrayEquals(new String[] { "first\nsecond", "2" }, parser.parseLine("second\",2"));

		// A separator equal to the quote character is rejected with UnsupportedOperationException.
		try {
			new CsvParser('"');
			fail("a separator equal to the quote was taken");
		} catch (final UnsupportedOperationException e) {
		}
	}
}
