/*
 * Sends one billing Bundle across a Binder and reads the answer back: the request and the reply
 * each go through a Parcel, with a flag int before each Bundle telling whether one follows.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for a remote IMarketBillingService: writes and reads the bundles as
 * MarketBillingServiceStub.onTransact does.
 */
final class MarketBillingServiceProxy implements IMarketBillingService {
    private final IBinder remote;

    MarketBillingServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public Bundle sendBillingRequest(Bundle bundle) throws RemoteException {
        // Both parcels come from the pool and go back in the finally block, so they are recycled
        // even when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
            // 0 marks a null bundle and 1 marks a bundle that follows; the reply's bundle is read
            // back by the same rule below.
            if(bundle == null) {
                data.writeInt(0);
            }
            else {
                data.writeInt(1);
                bundle.writeToParcel(data, 0);
            }
            this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, before a result is
            // read.
            reply.readException();
            return reply.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(reply);
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }
}
