/*
 * Declares a Binder interface with two calls, sending a message to a contact and deleting a list
 * of message keys for a contact, plus the Stub and Proxy that carry these calls between processes.
 * A client turns an IBinder into this interface with Stub.asInterface. The Proxy writes the
 * descriptor token and the arguments into a Parcel and transacts with a numeric code. The
 * service's Stub.onTransact checks the token, reads the arguments in the same order and calls the
 * concrete implementation.
 */
package com.talmeria.messenger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ISupportFirebaseTransportService extends IInterface {
    void sendMessage(String contact, String message) throws RemoteException;

    void deleteMessages(String contact, List<String> keys) throws RemoteException;

    abstract class
    Stub extends Binder implements ISupportFirebaseTransportService {
        /**
         * Written as the first token of every call and checked by enforceInterface, so both sides
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.talmeria.messenger.ISupportFirebaseTransportService";

        /**
         * Proxy and Stub must agree on these codes; changing a value on one side sends calls to
         * the wrong branch or to Binder's default handling.
         */
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_deleteMessages = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface on this binder
            // return it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISupportFirebaseTransportService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from this process returns the Stub object itself, so calls skip parcelling;
            // a remote binder yields null here and gets wrapped in a Proxy.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (((iIn != null) && (iIn instanceof ISupportFirebaseTransportService))) {
                return ((ISupportFirebaseTransportService) iIn);
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The system sends this code to ask a binder for its descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendMessage:
                    // A token mismatch makes enforceInterface throw SecurityException; the two
                    // reads must follow the Proxy's write order, contact first, then message.
                    data.enforceInterface(DESCRIPTOR);
                    this.sendMessage(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_deleteMessages:
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArrayList reads back the list that the Proxy wrote with
                    // writeStringList.
                    this.deleteMessages(data.readString(), data.createStringArrayList());
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled above go to Binder's own onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISupportFirebaseTransportService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void sendMessage(String contact, String message) throws RemoteException {
                // Parcels come from a shared pool, and the finally block returns both even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(contact);
                    data.writeString(message);
                    // Flag 0 makes a blocking call that waits for the reply; readException then
                    // rethrows on this side an exception the service wrote into the reply.
                    mRemote.transact(Stub.TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deleteMessages(String contact, List<String> keys) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(contact);
                    data.writeStringList(keys);
                    mRemote.transact(Stub.TRANSACTION_deleteMessages, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
