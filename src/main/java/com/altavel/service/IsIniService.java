/*
 * Binder interface that asks another component, possibly in another process, a single yes/no
 * question through getIsIni. The service side subclasses Stub and implements getIsIni, and clients
 * pass the IBinder they receive to Stub.asInterface. In-process callers get the Stub object
 * itself. Remote callers get a Proxy that writes the descriptor token, sends TRANSACTION_getIsIni
 * and reads back an int, which onTransact produces by calling the real implementation.
 */
package com.altavel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IsIniService extends IInterface {
    public boolean getIsIni() throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IsIniService {
        private static final String DESCRIPTOR = "com.altavel.service.IsIniService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.altavel.service.IsIniService interface,
         * generating a proxy if needed.
         */
        public static IsIniService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the object attached in the Stub constructor only when
            // the binder lives in this process, so calls can skip parceling.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IsIniService))) {
                return ((IsIniService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_getIsIni: {
                // Rejects calls whose token differs from DESCRIPTOR; the proxy writes that token
                // first.
                data.enforceInterface(DESCRIPTOR);
                boolean result = this.getIsIni();
                reply.writeNoException();
                // The boolean travels as 1 or 0, and the proxy treats any nonzero value as true.
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IsIniService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean getIsIni() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getIsIni, data, reply, 0);
                    // Rethrows an exception the remote side wrote in place of writeNoException,
                    // before the result is read.
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

        /**
         * Both sides must agree on this code for onTransact to route the call.
         */
        static final int TRANSACTION_getIsIni = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

}
