package com.g5e;

import android.content.DialogInterface;

/**
 * The store message's OK button: dismisses the dialog.
 */
final class t implements DialogInterface.OnClickListener {
	final KDNativeStore m_Store;

	t(KDNativeStore store) {
		m_Store = store;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
