package com.pelrirex.payg;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {

    void init() throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    void setScanningState(int state) throws RemoteException;

    IRemoteServiceCallback getCallback() throws RemoteException;

    void registerCallback(IRemoteServiceCallback cb) throws RemoteException;

    void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException;

    void setPickUpFlag(boolean puf) throws RemoteException;

    void setLoginFlag(boolean lf) throws RemoteException;

    void setWebUrl(String wu) throws RemoteException;

    void setMethod(String m) throws RemoteException;

    void setUrl(String u) throws RemoteException;

    void setOrderIdx(long oi) throws RemoteException;

    void setUserIdx(int ui) throws RemoteException;

    void setOrderStatus(String os) throws RemoteException;

    void requestOrderApi() throws RemoteException;

    void requestPickUpApi() throws RemoteException;

    void checkData() throws RemoteException;

    /**
     * Local-side stub class. The service runs in the app's own process, so the binder is always
     * local.
     */
    public abstract class Stub extends Binder implements IRemoteService {
        private static final String DESCRIPTOR = "com.pelrirex.payg.IRemoteService";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteService interface.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteService))) {
                return (IRemoteService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
