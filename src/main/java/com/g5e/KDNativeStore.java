/*
 * Bridges the market billing client to native code. The static wrappers accept a null instance and
 * do nothing with it. Every purchase state change is reported to kdStoreEndPurchase with the
 * native handle and the outcome's ordinal. User messages are AlertDialogs whose text SystemUtils
 * resolves from a key.
 */
package com.g5e;

import android.app.Activity;
import android.app.AlertDialog;

public class KDNativeStore extends MarketBillingClient {
	protected int m_NativeHandle;

	protected KDNativeStore(Activity activity, int nativeHandle) {
		super(activity);
		m_NativeHandle = nativeHandle;
	}

	public static void beginPurchase(KDNativeStore instance, String productId) {
		if (instance != null) {
			instance.beginPurchase(productId);
		}
	}

	public static KDNativeStore create(Activity activity, int nativeHandle) {
		// Returns the inherited m_Instance when one exists, so nativeHandle is used only when a
		// new store is created.
		return (KDNativeStore) (m_Instance != null ? m_Instance : new KDNativeStore(activity, nativeHandle));
	}

	static native boolean kdStoreEndPurchase(int nativeHandle, String productId, int state);

	public static void restorePurchases(KDNativeStore instance) {
		if (instance != null) {
			instance.restorePurchases();
		}
	}

	public void beginPurchase(String productId) {
		System.out.println("[store] BeginPurchase: " + productId);

		// Only an explicit NO shows the unavailable message. Any other support state tries
		// requestPurchase, and a false return shows the unable message.
		if (m_IsBillingSupported == BillingSupport.NO) {
			showMessage("STORE_PURCHASE_UNAVAILABLE");
		} else if (!requestPurchase(productId, null)) {
			showMessage("STORE_PURCHASE_UNABLE");
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// The handle is zeroed after the base class is destroyed.
		m_NativeHandle = 0;
	}

	@Override
	public void onPurchaseStateChange(PurchaseOutcome purchaseState, String productId, int quantity, long purchaseTime,
			String developerPayload) {
		super.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);

		// The outcome is passed as its enum ordinal, so native code depends on the order of
		// PurchaseOutcome's constants. Only PURCHASED acts on the return value: true shows the
		// completion message, false throws.
		final boolean endPurchase = kdStoreEndPurchase(m_NativeHandle, productId, purchaseState.ordinal());

		if (purchaseState == PurchaseOutcome.PURCHASED) {
			if (endPurchase) {
				showMessage("STORE_PURCHASE_COMPLETE");
			} else {
				throw new RuntimeException("[store] can't deliver product");
			}
		}
	}

	public void restorePurchases() {
		if (m_IsBillingSupported != BillingSupport.NO) {
			restoreTransactions();
		}
	}

	protected void showMessage(String resId) {
		final AlertDialog dialog = new AlertDialog.Builder(m_Activity).create();
		dialog.setMessage(SystemUtils.getString(resId));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DismissListener(this));
		dialog.show();
	}
}
