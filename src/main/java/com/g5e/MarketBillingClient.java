/*
 * Talks to the Market's billing service through a bound Binder. The constructor registers for the
 * Market's broadcasts and binds the service, and once connected the client asks whether billing is
 * supported. Purchases and restores send request Bundles through sendRequest, which returns null
 * while no service is bound. Broadcasts drive the rest: a notify asks for purchase information,
 * and the signed data that comes back is parsed into one onPurchaseStateChange call per order.
 * After that, the orders' notification ids are confirmed.
 */
package com.g5e;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingServiceStub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The store client: the Android Market's in-app billing service, API version 1.
 */
public class MarketBillingClient {
	protected static MarketBillingClient	m_Instance;

	protected final Activity				m_Activity;

	/**
	 * Stays UNKNOWN until the connection answers CHECK_BILLING_SUPPORTED; it becomes NO at once if
	 * binding fails.
	 */
	protected BillingSupport				m_IsBillingSupported	= BillingSupport.UNKNOWN;

	private IMarketBillingService			m_Service;

	private final Random					m_Random				= new Random();

	private final ServiceConnection			m_Connection			= new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			m_Service = MarketBillingServiceStub.asInterface(binder);
			final Bundle response = sendRequest(request("CHECK_BILLING_SUPPORTED"));
			// Only a response with code 0 counts as supported; a null response, or one with no
			// code (read as 6), gives NO.
			m_IsBillingSupported = response != null && response.getInt("RESPONSE_CODE", 6) == 0 ? BillingSupport.YES : BillingSupport.NO;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_Service = null;
		}
	};

	private final BroadcastReceiver			m_Receiver				= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The only other action this filter admits is PURCHASE_STATE_CHANGED, whose signed
			// data carries the orders.
			if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction())) {
				final Bundle request = request("GET_PURCHASE_INFORMATION");
				// Each purchase information request gets a fresh random nonce, as
				// restoreTransactions does.
				request.putLong("NONCE", m_Random.nextLong());
				request.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
				sendRequest(request);
			} else {
				onPurchaseStateChanged(intent.getStringExtra("inapp_signed_data"));
			}
		}
	};

	public MarketBillingClient(Activity activity) {
		m_Activity = activity;
		// Replaces any earlier instance; destroy sets the field back to null.
		m_Instance = this;

		final IntentFilter filter = new IntentFilter("com.android.vending.billing.IN_APP_NOTIFY");
		filter.addAction("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		m_Activity.registerReceiver(m_Receiver, filter);

		final Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService returns false no connection will come, so support is set to NO instead
		// of waiting.
		if (!m_Activity.bindService(intent, m_Connection, Context.BIND_AUTO_CREATE)) {
			m_IsBillingSupported = BillingSupport.NO;
		}
	}

	public void destroy() {
		// Undoes the constructor's bind and registration; after m_Service is cleared, sendRequest
		// returns null.
		m_Activity.unbindService(m_Connection);
		m_Activity.unregisterReceiver(m_Receiver);
		m_Service = null;
		m_Instance = null;
	}

	/**
	 * Empty hook, called once for each parsed order; subclasses override it to act on purchases.
	 */
	public void onPurchaseStateChange(PurchaseOutcome purchaseState, String productId, int quantity, long purchaseTime,
			String developerPayload) {
	}

	private void onPurchaseStateChanged(String signedData) {
		final List<String> notifyIds = new ArrayList<String>();
		try {
			// With no orders array nothing is reported. A JSON error stops the loop at that order,
			// but ids collected before it are still confirmed.
			final JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				final JSONObject order = orders.getJSONObject(i);
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				// quantity defaults to 1 and developerPayload to null when absent; purchaseState
				// is turned into a PurchaseOutcome by its ordinal.
				onPurchaseStateChange(PurchaseOutcome.fromOrdinal(order.getInt("purchaseState")),
						order.getString("productId"), order.optInt("quantity", 1), order.optLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		// Confirms only when some order had a notification id, so no empty CONFIRM_NOTIFICATIONS
		// request is sent.
		if (!notifyIds.isEmpty()) {
			final Bundle request = request("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[notifyIds.size()]));
			sendRequest(request);
		}
	}

	/**
	 * Every request carries the method name, API version 1 and this app's package name.
	 */
	private Bundle request(String method) {
		final Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", m_Activity.getPackageName());
		return request;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		final Bundle request = request("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		if (developerPayload != null) {
			request.putString("DEVELOPER_PAYLOAD", developerPayload);
		}

		final Bundle response = sendRequest(request);
		// A null response or a missing PURCHASE_INTENT returns false without starting anything.
		final PendingIntent purchaseIntent = response != null ? (PendingIntent) response.getParcelable("PURCHASE_INTENT")
				: null;
		if (purchaseIntent == null) {
			return false;
		}

		try {
			// Starts the purchase screen that the Market returned. The outcome arrives later by
			// broadcast, so true means only that the screen was started.
			m_Activity.startIntentSender(purchaseIntent.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (final IntentSender.SendIntentException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void restoreTransactions() {
		final Bundle request = request("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", m_Random.nextLong());
		sendRequest(request);
	}

	/**
	 * Returns null when no service is bound or the remote call throws, and callers treat null as
	 * failure.
	 */
	private Bundle sendRequest(Bundle request) {
		Bundle response = null;
		if (m_Service != null) {
			try {
				response = m_Service.sendBillingRequest(request);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
		return response;
	}
}
