/*
 * Checks digests computed through MessageDigestFactory and the service. SHA-256 output must match
 * the JDK's own digest even when input arrives in two chunks, SHA-512 must give 64 bytes, and an
 * unknown name must raise MessageDigestException.
 */
package by.peltelin.crypto.service.hl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import by.peltelin.android.avpcm3.CryptoServiceStandIn;
import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.ipc.TestCrypto;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDigestTest {

    @Test
    public void digestsThroughTheService() throws Exception {
        CryptoServiceStandIn standIn = new CryptoServiceStandIn();
        MessageDigestFactory factory = MessageDigestFactory.getInstance(TestCrypto.bind(standIn));
        byte[] data = "The quick brown fox".getBytes(StandardCharsets.UTF_8);

        MessageDigest sha256 = factory.create(MessageDigestFactory.SHA256_MD);
        // Feeding bytes 0 to 3, then the remaining data.length - 4 bytes from offset 4, checks
        // that offset and length are honored and that updates accumulate.
        sha256.update(data, 0, 4);
        sha256.update(data, 4, data.length - 4);
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(data), sha256.digest());

        MessageDigest sha512 = factory.create(MessageDigestFactory.SHA512_MD);
        sha512.update(data);
        assertEquals(64, sha512.digest().length);
        // Both digests are finished, so no service context may be left open.
        assertEquals(0, standIn.openContexts());

        try {
            // MD5 is not among the names the factory accepts.
            factory.create("MD5");
            fail();
        } catch (MessageDigestException e) {
            assertEquals("Unknown digest MD5", e.getMessage());
        }
    }
}
