/*
 * Holds one high-level context handle, obtained from the crypto service at construction and handed
 * back on close or, failing that, during finalization.
 */
package by.peltelin.crypto.service.hl.urlconn;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.core.ServiceComponent;

public class TLSDirect extends ServiceComponent {

    private static final String TAG = "TLSDirect";

    /**
     * Handle from createHLContext; 0 means none is held, and close and finalize both test for that
     * before releasing.
     */
    private int ctx;

    public TLSDirect(ServiceCrypto service) throws RemoteException {
        super(service);
        createContext();
    }

    public TLSDirect(ServiceCrypto service, String authority, int port) throws RemoteException {
        super(service);
        createContext();
    }

    private void createContext() throws RemoteException {
        ctx = getService().createHLContext();
    }

    public void close() throws RemoteException {
        if (ctx != 0) {
            try {
                getService().releaseHLContext(ctx);
                // Reset only after a successful release, so a failed remote call leaves the handle
                // set for a later close or finalize to try again.
                ctx = 0;
            } catch (RemoteException ignore) {
            }
        }
    }

    @Override
    protected void finalize() {
        if (ctx != 0) {
            try {
                close();
            } catch (RemoteException ignore) {
            }
        }
    }

}
