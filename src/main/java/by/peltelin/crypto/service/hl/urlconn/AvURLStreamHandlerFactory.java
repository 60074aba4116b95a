/*
 * Hooks the crypto service into java.net.URL. register installs a new factory built on the same
 * service as the process-wide handler factory. From then on, URL asks it for a handler per
 * protocol and gets an AvURLStreamHandler for https only.
 */
package by.peltelin.crypto.service.hl.urlconn;

import android.util.Log;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.core.ServiceComponent;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class AvURLStreamHandlerFactory extends ServiceComponent implements URLStreamHandlerFactory {
    private static final String TAG = "AvURLStreamHndlrFactory";

    public static AvURLStreamHandlerFactory getInstance(ServiceCrypto service) {
        return new AvURLStreamHandlerFactory(service);
    }

    protected AvURLStreamHandlerFactory(ServiceCrypto service) {
        super(service);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String proto) {
        Log.d(TAG, "createURLStreamHandler, proto=" + proto);
        if ("https".equals(proto)) {
            return new AvURLStreamHandler(getService());
        }
        // Returning null makes URL fall back to its built-in handler for that protocol.
        return null;
    }

    public void register() {
        Log.d(TAG, "Register...");
        // The runtime accepts a factory only once per process, so a second register call throws an
        // Error.
        URL.setURLStreamHandlerFactory(new AvURLStreamHandlerFactory(getService()));
    }
}
