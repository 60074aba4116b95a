/*
 * Binds the given service object through ServiceCryptoFactory the way an app would, and returns
 * the connected ServiceCrypto, or null if no connection arrived.
 */
package by.peltelin.crypto.ipc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import by.peltelin.android.avpcm3.CryptoServiceStandIn;

import org.robolectric.RuntimeEnvironment;

/** Binds the crypto service stand-in through the client, as an app does. */
public final class TestCrypto {

    private TestCrypto() {
    }

    public static ServiceCrypto bind(CryptoServiceStandIn standIn) {
        standIn.registerWith(RuntimeEnvironment.getApplication());
        // The one-element array lets the anonymous callback pass the service back out.
        ServiceCrypto[] connected = new ServiceCrypto[1];
        ServiceCryptoFactory.getInstance(RuntimeEnvironment.getApplication()).bindService(
                new ServiceCrypto.CryptoServiceConnection() {
                    @Override
                    public void onServiceConnected(ServiceCrypto serviceCrypto) {
                        connected[0] = serviceCrypto;
                    }

                    @Override
                    public void onServiceDisconnected(ServiceCrypto serviceCrypto) {
                        connected[0] = null;
                    }
                });
        // Robolectric delivers the service connection through the main looper, so it must be idled
        // before connected[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return connected[0];
    }
}
