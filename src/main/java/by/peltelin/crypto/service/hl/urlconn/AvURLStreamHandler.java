/*
 * Supplies https connections that go through the crypto service: each openConnection call builds
 * an AvHttpsURLConnection from the service held by a ServiceOwner, which is made once in the
 * constructor, and passes the proxy along when the caller supplies one.
 */
package by.peltelin.crypto.service.hl.urlconn;

import android.util.Log;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.core.ServiceOwner;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class AvURLStreamHandler extends URLStreamHandler {

    private static final String TAG = "AvURLStreamHandler";

    /**
     * Built once per handler, and both openConnection variants ask it for the service at call
     * time.
     */
    private final ServiceOwner serviceOwner;

    public AvURLStreamHandler(ServiceCrypto service) {
        serviceOwner = new ServiceOwner(service);
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        Log.d(TAG, "AvURLStreamHandler: openConnection for " + url);
        return new AvHttpsURLConnection(serviceOwner.getService(), url);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
        Log.d(TAG, "AvURLStreamHandler: openConnection url=" + u + ", proxy=" + proxy);
        return new AvHttpsURLConnection(serviceOwner.getService(), u, proxy);
    }

}
