/*
 * Binder IPC contract for the chat transport service, in the standard AIDL shape, with four void
 * methods. Callers get an instance from Stub.asInterface: within the same process it is the
 * service's own Stub subclass, called directly. Across processes it is a Proxy, which writes the
 * interface token and string arguments into a Parcel and sends them with a transaction code. The
 * Proxy then rethrows any exception the service wrote back. Stub.onTransact reads those Parcels in
 * the same order and calls the implementation, so argument order and codes must match on both
 * sides.
 */
package com.talmeria.messenger;

import android.os.IBinder;
import android.os.RemoteException;

public interface IMessengerFirebaseTransportService extends android.os.IInterface {
    void sendConnectionRequest(String ownId, String channel, String publicKey) throws RemoteException;

    void requestChatRecords(String branch, String chat) throws RemoteException;

    void sendChatMessage(String ownId, String channel, String message) throws RemoteException;

    void createBackup() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements IMessengerFirebaseTransportService {
        /**
         * The token every Proxy call writes and every onTransact branch checks; it is also the key
         * under which a local Stub is found.
         */
        private static final String DESCRIPTOR = "com.talmeria.messenger.IMessengerFirebaseTransportService";
        /**
         * Consecutive codes starting at FIRST_CALL_TRANSACTION; Proxy and onTransact must use the
         * same number for each method.
         */
        static final int TRANSACTION_sendConnectionRequest = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_requestChatRecords = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sendChatMessage = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_createBackup = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
         * returns it and calls skip parceling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.talmeria.messenger.IMessengerFirebaseTransportService interface,
         * generating a proxy if needed.
         */
        public static com.talmeria.messenger.IMessengerFirebaseTransportService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local implementation is returned directly; otherwise the binder is wrapped in a
            // Proxy. A null binder gives null, which ChatFragmentManager stores as-is.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.talmeria.messenger.IMessengerFirebaseTransportService))) {
                return ((com.talmeria.messenger.IMessengerFirebaseTransportService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendConnectionRequest: {
                    // enforceInterface throws SecurityException when the incoming token does not
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    this.sendConnectionRequest(_arg0, _arg1, _arg2);
                    // Marks success so the Proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestChatRecords: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    this.requestChatRecords(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendChatMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    this.sendChatMessage(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_createBackup: {
                    data.enforceInterface(DESCRIPTOR);
                    this.createBackup();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side wrapper around a remote binder; each method turns its arguments into one
         * blocking transaction.
         */
        private static class Proxy implements com.talmeria.messenger.IMessengerFirebaseTransportService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void sendConnectionRequest(java.lang.String ownId, java.lang.String channel, java.lang.String publicKey) throws RemoteException {
                // Parcels come from a shared pool and are recycled in finally, even when transact
                // or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ownId);
                    _data.writeString(channel);
                    _data.writeString(publicKey);
                    // Flag 0 makes this a two-way call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_sendConnectionRequest, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestChatRecords(java.lang.String branch, java.lang.String chat) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(branch);
                    _data.writeString(chat);
                    mRemote.transact(Stub.TRANSACTION_requestChatRecords, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendChatMessage(java.lang.String ownId, java.lang.String channel, java.lang.String message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ownId);
                    _data.writeString(channel);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_sendChatMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void createBackup() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_createBackup, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
