/*
 * Declares five Binder callbacks that take no arguments and return nothing, plus a Stub and Proxy
 * pair that carries them across processes. Stub receives transactions and dispatches each code to
 * the matching abstract method. Proxy wraps a remote IBinder and sends each call as a one-way
 * transaction whose only content is the interface token. asInterface picks between the two: the
 * Stub itself when it lives in the same process, otherwise a new Proxy. The descriptor string and
 * the transaction codes must agree on both sides.
 */
package com.pelrirex.payg;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {

    void getInfoForTag() throws RemoteException;

    void getPickUpInfo() throws RemoteException;

    void getOrderInfo() throws RemoteException;

    void closePickUp() throws RemoteException;

    void setPickUpFlagFalse() throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public abstract class Stub extends Binder implements IRemoteServiceCallback {
        /**
         * Proxy writes this token into every parcel and Stub checks it, so both sides must use the
         * same string.
         */
        private static final String DESCRIPTOR = "com.pelrirex.payg.IRemoteServiceCallback";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, e.g. getPickUpInfo is
         * FIRST_CALL_TRANSACTION + 1; changing an offset on one side only sends calls to the wrong
         * method.
         */
        static final int TRANSACTION_getInfoForTag = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getPickUpInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getOrderInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_closePickUp = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setPickUpFlagFalse = IBinder.FIRST_CALL_TRANSACTION + 4;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it in the
            // same process, so asInterface skips the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Yields a non-null value only when the binder's implementation is in this process.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteServiceCallback))) {
                return (IRemoteServiceCallback) iin;
            }
            // Cross-process case: calls go through the binder driver via a Proxy.
            return new IRemoteServiceCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query by writing DESCRIPTOR into the reply; this is the
                // only case here that writes a reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getInfoForTag: {
                    // enforceInterface rejects a parcel whose token does not match DESCRIPTOR
                    // before the callback runs.
                    data.enforceInterface(DESCRIPTOR);
                    this.getInfoForTag();
                    return true;
                }
                case TRANSACTION_getPickUpInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    this.getPickUpInfo();
                    return true;
                }
                case TRANSACTION_getOrderInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    this.getOrderInfo();
                    return true;
                }
                case TRANSACTION_closePickUp: {
                    data.enforceInterface(DESCRIPTOR);
                    this.closePickUp();
                    return true;
                }
                case TRANSACTION_setPickUpFlagFalse: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setPickUpFlagFalse();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side wrapper; each method builds a parcel holding only the interface token and
         * sends it without waiting for the receiver.
         */
        private static class Proxy implements IRemoteServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Not declared by the interface; it returns the same token that every outgoing parcel
             * carries.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void getInfoForTag() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply parcel makes transact return without waiting
                    // for the receiver to run the callback.
                    this.mRemote.transact(Stub.TRANSACTION_getInfoForTag, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws RemoteException.
                    _data.recycle();
                }
            }

            @Override
            public void getPickUpInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getPickUpInfo, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void getOrderInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getOrderInfo, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void closePickUp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_closePickUp, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void setPickUpFlagFalse() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_setPickUpFlagFalse, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
