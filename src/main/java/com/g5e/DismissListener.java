package com.g5e;

import android.content.DialogInterface;

/**
 * The store message's OK button: dismisses the dialog.
 */
final class DismissListener implements DialogInterface.OnClickListener {
	final KDNativeStore m_Store;

	DismissListener(KDNativeStore store) {
		m_Store = store;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismisses the dialog whichever button was pressed.
		dialog.dismiss();
	}
}
