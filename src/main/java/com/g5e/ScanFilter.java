/*
 * File filter used for a directory scan: it rejects unreadable files and anything whose parent is
 * named Downloads, passes readable directories with the results collection to
 * KDLauncherActivity.scanDirectory while rejecting them itself, and accepts other files not ending
 * in .origin.
 */
package com.g5e;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;

final class ScanFilter implements FileFilter {
	private Collection results;
	
	ScanFilter(Collection results) {
		this.results = results;
	}

	@Override
	public final boolean accept(final File f) {
		boolean result;
		if (!f.canRead()) {
			result = false;
		} else if (f.getParentFile().getName().equals("Downloads")) {
			result = false;
		} else if (f.isDirectory()) {
			try {
				KDLauncherActivity.scanDirectory(results, f);
			} catch (final IOException e) {
				e.printStackTrace();
			}
			result = false;
		} else {
			result = !f.getPath().endsWith(".origin");
		}
		return result;
	}	
}
