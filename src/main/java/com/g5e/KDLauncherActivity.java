package com.g5e;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

public class KDLauncherActivity extends Activity {
	/**
	 * Adds the files of directory that ScanFilter accepts to results; sub-folders add their own.
	 */
	@SuppressWarnings("unchecked")
	static void scanDirectory(Collection results, File directory) throws IOException {
		final File[] files = directory.listFiles(new ScanFilter(results));
		// listFiles returns null when directory is not a readable directory. That case throws
		// instead of adding nothing.
		if (files == null) {
			throw new IOException("can't list " + directory);
		}
		results.addAll(Arrays.asList(files));
	}
}
