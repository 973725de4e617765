package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Market's in-app billing service: one call taking and answering a Bundle.
 */
public interface IMarketBillingService extends IInterface {
    /**
     * Either side may carry a null Bundle. The proxy and the stub send it as a leading 0 with
     * nothing after it.
     */
    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;
}
