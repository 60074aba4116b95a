/*
 * Exercises certificate verification through CertVerifyFactory, bound via TestCrypto.bind to a
 * CryptoServiceStandIn loaded with trust profiles built by LocalCa. The first test issues leaf
 * certificates from one root, with one serial listed for the profile. It compares the CRL-checking
 * and no-CRL algorithms, an unknown issuer and an unknown profile name. The second test builds a
 * root, an intermediate and a server certificate. It shows that a chain is found from an explicit
 * array or from certificates carried in a PKCS#7 message, but not from the lone server
 * certificate.
 */
package by.peltelin.crypto.service.hl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import by.peltelin.android.avpcm3.CryptoServiceStandIn;
import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.ipc.TestCrypto;
import by.peltelin.pki.LocalCa;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertVerifyTest {

    @Test
    public void certificateAgainstTheTrustProfileWithItsCrl() throws Exception {
        LocalCa ca = new LocalCa("Root CA");
        HeldCertificate user = ca.issue("User");
        HeldCertificate revoked = ca.issue("Revoked");
        HeldCertificate stranger = new LocalCa("Unknown CA").issue("Stranger");
        // The serial passed to profile belongs to the Revoked certificate, and only that
        // certificate fails the CRL-checking algorithm below.
        CertVerifyFactory factory = CertVerifyFactory.getInstance(TestCrypto.bind(new CryptoServiceStandIn(
                ca.profile("root", revoked.certificate().getSerialNumber()))));

        CertVerify std = factory.create(CertVerifyFactory.MAIN_ALG);
        CertVerifyResult valid = std.verify(user.certificate());
        assertTrue(valid.isCertValid());
        assertEquals(0, valid.getResultCode());
        assertEquals(ca.root.certificate(), valid.getTrustAnchor().getTrustedCert());
        // A leaf issued directly by the root yields a path holding only the leaf; the root is
        // reported as the trust anchor, not as part of the path.
        assertEquals(Collections.singletonList(user.certificate()), valid.getCertPath().getCertificates());

        CertVerifyResult revokedResult = std.verify(revoked.certificate());
        assertFalse(revokedResult.isCertValid());
        assertNull(revokedResult.getCertPath());
        // The same certificate passes when CRL checking is skipped, which isolates revocation as
        // the cause of the failure above.
        assertTrue(factory.create(CertVerifyFactory.NO_CRL_ALG).verify(revoked.certificate()).isCertValid());

        CertVerifyResult untrusted = std.verify(stranger.certificate());
        assertFalse(untrusted.isCertValid());
        // Only a non-zero code is required for an issuer outside the profile.
        assertTrue(untrusted.getResultCode() != 0);

        // The profile name affects later verify calls on the same object. An unknown name comes
        // back as a result message, not an exception.
        std.openTrustProfile("missing");
        assertEquals("Trust profile not found: missing", std.verify(user.certificate()).getResultMsg());
    }

    @Test
    public void chainThroughAnIntermediate() throws Exception {
        LocalCa ca = new LocalCa("Root CA");
        HeldCertificate intermediate = LocalCa.issue(ca.root, "Intermediate CA", true);
        HeldCertificate server = LocalCa.issue(intermediate, "Server", false, "shop.local");
        ServiceCrypto service = TestCrypto.bind(new CryptoServiceStandIn(ca.profile("root")));
        CertVerify noCrl = CertVerifyFactory.getInstance(service).create("NO-CRL");

        // The array lists the leaf first, then the intermediate. The second argument is the same
        // name the server certificate was issued with.
        CertVerifyResult result = noCrl.verify(new X509Certificate[]{server.certificate(), intermediate.certificate()}, "shop.local");
        assertTrue(result.getResultMsg(), result.isCertValid());
        assertEquals(Arrays.asList(server.certificate(), intermediate.certificate()), result.getCertPath().getCertificates());
        assertEquals(ca.root.certificate(), result.getTrustAnchor().getTrustedCert());
        // Without the intermediate, the server certificate cannot be chained to the root.
        assertFalse(noCrl.verify(server.certificate()).isCertValid());

        // The PKCS#7 message brings the intermediate certificate.
        Pkcs7Handler pkcs7 = Pkcs7HandlerFactory.getInstance(service).create("der", Pkcs7Test.sign(server, false, intermediate));
        // Passing the handler lets verify take the intermediate from the message's certificate
        // set, which gives a two-element path.
        CertVerifyResult onPkcs7 = noCrl.verify(pkcs7.getSignerInfos()[0].getCertificate(), pkcs7);
        assertTrue(onPkcs7.getResultMsg(), onPkcs7.isCertValid());
        assertEquals(2, onPkcs7.getCertPath().getCertificates().size());
        // The handler is closed only after verify, because verify reads certificates from it.
        pkcs7.close();
    }
}
