/*
 * Serves the billing interface on the binder side of an IPC link. The constructor attaches the
 * object under the interface descriptor, so a caller in the same process gets it back directly
 * from asInterface, and any other caller gets a MarketBillingServiceProxy around the binder.
 * onTransact unmarshals each first-call transaction into the abstract sendBillingRequest and
 * marshals the returned Bundle back to the caller.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class MarketBillingServiceStub extends Binder implements IMarketBillingService {
    public MarketBillingServiceStub() {
        super();
        this.attachInterface(this, "com.android.vending.billing.IMarketBillingService");
    }

    /**
     * Returns null for a null binder. queryLocalInterface finds the object registered by the
     * constructor only when the binder lives in this process.
     */
    public static IMarketBillingService asInterface(IBinder binder) {
        IMarketBillingService service = null;
        if(binder != null) {
            IInterface localInterface = binder.queryLocalInterface("com.android.vending.billing.IMarketBillingService");
            if(localInterface == null || !(localInterface instanceof IMarketBillingService)) {
                service = new MarketBillingServiceProxy(binder);
            }
            else {
                service = ((IMarketBillingService)localInterface);
            }
        }
        return service;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled;
        switch(code) {
            case IBinder.FIRST_CALL_TRANSACTION: {
                data.enforceInterface("com.android.vending.billing.IMarketBillingService");
                // A leading int of 0 means the request Bundle was null; any other value means a
                // Bundle parcel follows. The proxy must write the same layout.
                Bundle bundle = this.sendBillingRequest((data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data)));
                reply.writeNoException();
                if(bundle == null) {
                    // The reply mirrors the request layout: a 0 flag for a null result, or 1
                    // followed by the Bundle.
                    reply.writeInt(0);
                }
                else {
                    reply.writeInt(1);
                    bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                }
                handled = true;
                break;
            }
            case IBinder.INTERFACE_TRANSACTION: {
                // Interface queries get the descriptor string, which must match the one passed to
                // attachInterface and enforceInterface.
                reply.writeString("com.android.vending.billing.IMarketBillingService");
                handled = true;
                break;
            }
            default: {
                // Any other transaction code goes to Binder's default handling.
                handled = super.onTransact(code, data, reply, flags);
            }
        }
        return handled;
    }
}
