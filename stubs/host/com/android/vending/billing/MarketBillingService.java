/*
 * Unlike the Market service, this answers CHECK_BILLING_SUPPORTED with success every time and
 * keeps orders only in this object's memory, so a new instance has nothing to restore.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Android Market's in-app billing service (API version 1), which is not here. It
 * answers unpaid: every order is canceled unless a test's own call to setPaying(true) says otherwise.
 * Its checkout sends IN_APP_NOTIFY at once; it signs nothing.
 */
public class MarketBillingService extends MarketBillingServiceStub {
	private final Context m_Context;
	private final List<JSONObject> m_Orders = new ArrayList<JSONObject>();
	private boolean m_IsPaying;
	private long m_LastRequestId;

	public MarketBillingService(Context context) {
		m_Context = context;
	}

	public void setPaying(boolean paying) {
		m_IsPaying = paying;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		final String method = request.getString("BILLING_REQUEST");
		final Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", ++m_LastRequestId);
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				final JSONObject order = new JSONObject();
				order.put("notificationId", "notify." + m_LastRequestId);
				order.put("orderId", "order." + m_LastRequestId);
				order.put("packageName", request.getString("PACKAGE_NAME"));
				order.put("productId", request.getString("ITEM_ID"));
				order.put("purchaseTime", System.currentTimeMillis());
				order.put("purchaseState", m_IsPaying ? 0 : 1);
				order.put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
				m_Orders.add(order);
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(m_Context, 0,
						new Intent("com.android.vending.billing.CHECKOUT"), PendingIntent.FLAG_IMMUTABLE));
				m_Context.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
						.putExtra("notification_id", order.getString("notificationId")));
			} else if ("GET_PURCHASE_INFORMATION".equals(method) || "RESTORE_TRANSACTIONS".equals(method)) {
				final List<String> ids = Arrays.asList(request.getStringArray("NOTIFY_IDS") != null
						? request.getStringArray("NOTIFY_IDS") : new String[0]);
				final JSONArray orders = new JSONArray();
				for (final JSONObject order : m_Orders) {
					if (ids.contains(order.getString("notificationId"))
							|| "RESTORE_TRANSACTIONS".equals(method) && order.getInt("purchaseState") == 0) {
						orders.put(order);
					}
				}
				final JSONObject data = new JSONObject();
				data.put("nonce", request.getLong("NONCE"));
				data.put("orders", orders);
				m_Context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
						.putExtra("inapp_signed_data", data.toString()).putExtra("inapp_signature", ""));
			} else if (!"CHECK_BILLING_SUPPORTED".equals(method) && !"CONFIRM_NOTIFICATIONS".equals(method)) {
				response.putInt("RESPONSE_CODE", 5);
			}
		} catch (final JSONException e) {
			response.putInt("RESPONSE_CODE", 6);
		}
		return response;
	}
}
