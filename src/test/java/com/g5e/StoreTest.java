package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	@After
	public void destroyStore() {
		if (MarketBillingClient.m_Instance != null) {
			MarketBillingClient.m_Instance.destroy();
		}
	}

	/**
	 * Launch.run lets start-up work finish, then EngineLog.take empties the log so each test's
	 * assertions see only the calls that test caused.
	 */
	private static MainActivity launch(boolean withMarket, boolean paying) {
		final MainActivity activity = Launch.start();
		if (withMarket) {
			Launch.market(activity).setPaying(paying);
		}
		Launch.run(1000);
		EngineLog.take();
		return activity;
	}

	private static String message() {
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Gives null when no alert has been shown, which the assertNull checks depend on.
		return dialog == null ? null : Shadows.shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void unpaidPurchaseEndsCanceledWithNoMessage() {
		final KDNativeStore store = launch(true, false).kdCreateStore(5);
		Launch.run(100);
		assertEquals(BillingSupport.YES, store.m_IsBillingSupported);

		KDNativeStore.beginPurchase(store, "com.g5e.sword");
		Launch.run(100);
		assertEquals("purchase com.g5e.sword 1\n", EngineLog.take());
		assertNull(message());
	}

	@Test
	public void paidPurchaseEndsPurchasedWithItsMessageAndIsRestored() {
		final MainActivity activity = launch(true, true);
		final KDNativeStore store = activity.kdCreateStore(5);
		Launch.run(100);
		KDNativeStore.beginPurchase(store, "com.g5e.sword");
		Launch.run(100);
		assertEquals("purchase com.g5e.sword 0\n", EngineLog.take());
		assertEquals("Thank you! Your purchase is complete.", message());

		KDNativeStore.restorePurchases(activity.kdCreateStore(5));
		Launch.run(100);
		assertEquals("purchase com.g5e.sword 0\n", EngineLog.take());
	}

	@Test
	public void withNoMarketPurchasesAreUnavailable() {
		final KDNativeStore store = launch(false, false).kdCreateStore(5);
		Launch.run(100);
		assertEquals(BillingSupport.NO, store.m_IsBillingSupported);

		// No Launch.run follows: the dialog must already be up when beginPurchase returns, and
		// nothing may reach the engine.
		store.beginPurchase("com.g5e.sword");
		assertEquals("Purchases are not available on this device.", message());
		assertEquals("", EngineLog.take());
	}
}
