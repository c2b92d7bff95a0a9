/*
 * Binder interface for a remote service that returns a string id and a limit-ad-tracking flag.
 * Stub is the service-side base: it attaches itself under DESCRIPTOR, decodes incoming
 * transactions and calls the abstract methods. asInterface gives a caller either that local object
 * or a Proxy. The Proxy encodes each call into a Parcel, sends it through the remote binder and
 * decodes the reply, so both sides must agree on the descriptor and the transaction codes.
 */
package b.i.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OaidService extends IInterface {
    String getOaid() throws RemoteException;

    boolean isLimitAdTrackingEnabled() throws RemoteException;

    abstract class Stub extends Binder implements OaidService {
        public static final String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
        /**
         * The codes follow declaration order, getOaid first and then isLimitAdTrackingEnabled, and
         * must match the numbering on the other side of the binder.
         */
        static final int TRANSACTION_GET_OAID = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_IS_LIMIT_AD_TRACKING = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface on this binder return the object
            // itself within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static OaidService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In-process callers get the implementation directly with no parcel round trip; any
            // other binder is wrapped in a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof OaidService) {
                return (OaidService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The interface transaction is answered with the descriptor so that callers can
                // check which interface they reached.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_GET_OAID:
                    // enforceInterface rejects a parcel whose token does not match DESCRIPTOR
                    // before any work is done.
                    data.enforceInterface(DESCRIPTOR);
                    String oaid = getOaid();
                    // The no-exception marker must come before the result, because the proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeString(oaid);
                    return true;
                case TRANSACTION_IS_LIMIT_AD_TRACKING:
                    data.enforceInterface(DESCRIPTOR);
                    boolean limited = isLimitAdTrackingEnabled();
                    reply.writeNoException();
                    // The boolean travels as an int: 1 for true and 0 for false.
                    reply.writeInt(limited ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OaidService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so reply is filled by the time transact
                    // returns.
                    mRemote.transact(TRANSACTION_GET_OAID, data, reply, 0);
                    // Rethrows any exception that the service side wrote, before the result is
                    // read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isLimitAdTrackingEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_IS_LIMIT_AD_TRACKING, data, reply, 0);
                    reply.readException();
                    // Any non-zero int reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
