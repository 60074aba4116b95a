/*
 * Builds sockets for a ServiceCrypto service and names two fixed cipher suites as both its default
 * and its supported suites. Only createSocket(String, int) makes a socket: it wraps a TLSDirect
 * connection to the host and port, opened through the service, in an AvSSLSocket. Every other
 * createSocket overload throws IOException. A RemoteException from the service reaches callers as
 * IOException.
 */
package by.peltelin.crypto.service.hl.urlconn;

import android.os.RemoteException;
import android.util.Log;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.core.ServiceOwner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

public final class AvSSLSocketFactory extends SSLSocketFactory {

    private static final String TAG = "AvSSLSocketFactory";
    /**
     * Both getters return this same array instance.
     */
    private static final String[] CIPHER_SUITES_ARR = {"TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT", "TLS_DHE_BIGN_WITH_BELT_CTR_MAC_HBELT"};
    private final ServiceOwner serviceOwner;

    public static AvSSLSocketFactory getInstance(ServiceCrypto service) {
        // Each call creates a new factory with its own ServiceOwner; nothing is cached.
        return new AvSSLSocketFactory(service);
    }

    protected AvSSLSocketFactory(ServiceCrypto service) {
        serviceOwner = new ServiceOwner(service);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return CIPHER_SUITES_ARR;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CIPHER_SUITES_ARR;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        throw new IOException("Not implemented");
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        try {
            return createSafeSocket(host, port);
        } catch (RemoteException e) {
            Log.d(TAG, "createSocket", e);
            throw new IOException(e);
        }
    }

    private Socket createSafeSocket(String host, int port) throws RemoteException {
        // The service is read from serviceOwner for each socket, and this factory is passed into
        // the socket along with the TLSDirect connection.
        return new AvSSLSocket(this, new TLSDirect(serviceOwner.getService(), host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        throw new IOException("Not implemented");
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        throw new IOException("Not implemented");
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        throw new IOException("Not implemented");
    }


}
