/*
 * Stand-in for the store's in-app billing service interface, which no registry serves. It holds
 * only what SettingsFragment calls. There is no store here: asInterface gives no service unless
 * the binder holds a local IInAppBillingService, so a purchase stays unpaid.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    abstract class Stub {
        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface service = binder == null ? null
                    : binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
            return service instanceof IInAppBillingService ? (IInAppBillingService) service : null;
        }
    }
}
