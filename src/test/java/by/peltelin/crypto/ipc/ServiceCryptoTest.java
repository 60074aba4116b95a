/*
 * Tests the crypto-service client under Robolectric. It covers the binding states through connect,
 * disconnect and unbind, and a bind that fails when no service app answers the action. It also
 * covers version gating when the service reports an older interface. Services are bound through
 * TestCrypto.bind, which waits on the main looper for the connection.
 */
package by.peltelin.crypto.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import by.peltelin.android.avpcm3.CryptoServiceStandIn;
import by.peltelin.crypto.service.hl.HLException;
import by.peltelin.crypto.service.hl.HttpsException;
import by.peltelin.crypto.service.hl.HttpsPerformerFactory;
import by.peltelin.crypto.service.hl.VersionException;
import by.peltelin.crypto.service.hl.core.HttpsEngine;
import by.peltelin.crypto.service.hl.urlconn.AvHttpsURLConnection;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceCryptoTest {

    @Test
    public void bindConnectAndUnbind() throws Exception {
        // A connected service reports the CONNECTED state and its interface version string.
        ServiceCrypto service = TestCrypto.bind(new CryptoServiceStandIn());

        assertNotNull(service);
        assertTrue(service.isServiceBound());
        assertTrue(service.isServiceAvailable());
        assertEquals(IpcServiceConnector.STATE_CONNECTED, service.getState());
        assertEquals("3.2", service.getInterfaceVersionStr());

        // Simulates the service process going away: the binding stays, so the state drops to
        // BOUND, but the service is no longer available.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName("by.peltelin.android.avpcm3", "CryptoService"));
        assertFalse(service.isServiceAvailable());
        assertEquals(IpcServiceConnector.STATE_BOUND, service.getState());

        // Unbinding returns the state to NOT_BOUND and leaves no connection registered with the
        // application.
        service.unbindService();
        assertFalse(service.isServiceBound());
        assertEquals(IpcServiceConnector.STATE_NOT_BOUND, service.getState());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void bindWithoutTheServiceAppFails() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("by.peltelin.crypto.avpcm3.service");
        // With the action unbindable, bindService returns false, so no callback is needed and null
        // is passed.
        assertFalse(ServiceCryptoFactory.getInstance(RuntimeEnvironment.getApplication()).bindService(null));
    }

    @Test
    public void olderServiceFailsTheGatedCalls() throws Exception {
        ServiceCrypto service = TestCrypto.bind(new CryptoServiceStandIn("2.6"));

        // A version is acceptable when it is at or below the service's 2.6: 2.5 and 2.6 pass, and
        // 2.7 does not.
        assertTrue(service.isVersionAcceptable("2.5"));
        assertTrue(service.isVersionAcceptable("2.6"));
        assertFalse(service.isVersionAcceptable("2.7"));
        try {
            // verifyVersionAcceptable throws instead of returning false, and its message names
            // both versions.
            service.verifyVersionAcceptable("3.2");
            fail();
        } catch (VerException e) {
            assertEquals("Version 2.6 < version 3.2", e.getMessage());
        }

        try {
            // The performer builder refuses an older service at build time with a VersionException
            // carrying BAD_VERSION_ERROR.
            HttpsPerformerFactory.getInstance(service).getBuilder().url("https://localhost/").build();
            fail();
        } catch (VersionException e) {
            assertEquals(HLException.BAD_VERSION_ERROR, e.getCode());
        }

        HttpsEngine engine = new HttpsEngine(service, "https://localhost/");
        try {
            // The engine reports the same refusal as an HttpsException with its own code.
            engine.get();
            fail();
        } catch (HttpsException e) {
            assertEquals(-99, e.getCode());
        }
        // The engine is closed even though its request failed.
        engine.close();

        HttpsURLConnection connection = new AvHttpsURLConnection(service, new URL("https://localhost/"));
        connection.setRequestProperty("Accept", "text/plain");
        try {
            // The URL connection can only throw IOException here, so the VersionException arrives
            // as its cause.
            connection.getInputStream();
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof VersionException);
        }
    }
}
