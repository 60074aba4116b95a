/*
 * Keeps each setting in a field: setters store the given array or flag, and getters return it
 * unchanged. Cipher suites start from the factory defaults, protocols start as an empty array, and
 * client mode starts on. The supported cipher suites are asked of the factory each time.
 */
package by.peltelin.crypto.service.hl.urlconn;

import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * A socket holding one service context through its TLSDirect. ServiceCrypto has no TLS data calls,
 * so the handshake is not implemented, as the factory's other overloads are not; close releases the
 * context.
 */
public class AvSSLSocket extends SSLSocket {

    private static final String TAG = "AvSSLSocket";

    private final AvSSLSocketFactory factory;
    private final TLSDirect tlsDirect;
    private String[] enabledCipherSuites;
    /**
     * getSupportedProtocols returns this same field, so setting enabled protocols also changes
     * what is reported as supported.
     */
    private String[] enabledProtocols = new String[0];
    private boolean useClientMode = true;
    private boolean needClientAuth;
    private boolean wantClientAuth;
    private boolean enableSessionCreation = true;

    /**
     * Package-private, so sockets come from AvSSLSocketFactory, which hands in the TLSDirect that
     * close later ends.
     */
    AvSSLSocket(AvSSLSocketFactory factory, TLSDirect tlsDirect) {
        this.factory = factory;
        this.tlsDirect = tlsDirect;
        this.enabledCipherSuites = factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        // Returns the stored array itself, as given to the setter, so later changes to that array
        // show here.
        return enabledCipherSuites;
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = suites;
    }

    @Override
    public String[] getSupportedProtocols() {
        return enabledProtocols;
    }

    @Override
    public String[] getEnabledProtocols() {
        return enabledProtocols;
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        enabledProtocols = protocols;
    }

    @Override
    public SSLSession getSession() {
        return null;
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    }

    @Override
    public void startHandshake() throws IOException {
        throw new IOException("Not implemented");
    }

    @Override
    public void setUseClientMode(boolean mode) {
        useClientMode = mode;
    }

    @Override
    public boolean getUseClientMode() {
        return useClientMode;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        needClientAuth = need;
    }

    @Override
    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        wantClientAuth = want;
    }

    @Override
    public boolean getWantClientAuth() {
        return wantClientAuth;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    @Override
    public synchronized void close() throws IOException {
        // The TLSDirect is closed first; a RemoteException there is logged and rethrown wrapped in
        // IOException, and super.close is then not reached.
        try {
            tlsDirect.close();
        } catch (RemoteException e) {
            Log.d(TAG, "close", e);
            throw new IOException(e);
        }
        super.close();
    }
}
