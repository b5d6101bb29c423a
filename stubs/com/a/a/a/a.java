/*
 * Stand-in for the app store's in-app billing service interface (IInAppBillingService, version 3),
 * under the short names that the app calls: a(apiVersion, packageName, sku, type, payload) is the
 * buy request, a(apiVersion, packageName, type, continuationToken) asks for the owned items. a_2 is
 * its binder stub; a_2.a(IBinder) gives the interface for a binder.
 */
package com.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface a extends IInterface {

    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle a(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class a_2 extends Binder implements a {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * BUY and OWNED are this stub's own codes, and call writes the strings as one array. The
         * store's generated interface numbers its calls by its full method list and writes each
         * argument separately, so these parcels match only another copy of this stub, not the
         * store's service.
         */
        static final int BUY = IBinder.FIRST_CALL_TRANSACTION;
        static final int OWNED = IBinder.FIRST_CALL_TRANSACTION + 1;

        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface for the binder: the local one when the binder holds it, else a proxy. */
        public static a a(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof a) {
                return (a) local;
            }
            return new a() {
                @Override
                public Bundle a(int apiVersion, String packageName, String sku, String type,
                                String developerPayload) throws RemoteException {
                    return call(binder, BUY, apiVersion, packageName, sku, type, developerPayload);
                }

                @Override
                public Bundle a(int apiVersion, String packageName, String type,
                                String continuationToken) throws RemoteException {
                    return call(binder, OWNED, apiVersion, packageName, type, continuationToken);
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }

        private static Bundle call(IBinder binder, int code, int apiVersion, String... args)
                throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeStringArray(args);
                binder.transact(code, data, reply, 0);
                reply.readException();
                return reply.readBundle(a.class.getClassLoader());
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != BUY && code != OWNED) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String[] args = data.createStringArray();
            Bundle result = code == BUY ? a(apiVersion, args[0], args[1], args[2], args[3])
                    : a(apiVersion, args[0], args[1], args[2]);
            reply.writeNoException();
            reply.writeBundle(result);
            return true;
        }
    }
}
