/*
 * Checks that a request Bundle makes the trip through the proxy's parcels to a
 * MarketBillingService and that its answer comes back, with response code 0 and request id 1.
 */
package com.android.vending.billing;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
	@Test
	public void proxyCarriesRequestAndAnswerThroughParcels() throws Exception {
		final Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", "CHECK_BILLING_SUPPORTED");
		request.putInt("API_VERSION", 1);

		// The service object is passed as the proxy's IBinder, so the transaction runs in-process.
		final Bundle answer = new MarketBillingServiceProxy(new MarketBillingService(RuntimeEnvironment.getApplication()))
				.sendBillingRequest(request);
		assertEquals(0, answer.getInt("RESPONSE_CODE", -1));
		assertEquals(1L, answer.getLong("REQUEST_ID"));
	}
}
