/*
 * Tests Pkcs7Handler on CMS messages produced locally with Bouncy Castle. sign builds SignedData
 * over DOCUMENT with one ECDSA signer. attachedSignature reads the content, signer info and
 * certificates back, then verifies with and without an explicit certificate. detachedSignature
 * supplies the content at verify time. The tests also cover a plain data ContentInfo and a format
 * whose input cannot be parsed.
 */
package by.peltelin.crypto.service.hl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import by.peltelin.android.avpcm3.CryptoServiceStandIn;
import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.ipc.TestCrypto;
import by.peltelin.pki.LocalCa;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okhttp3.tls.HeldCertificate;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Pkcs7Test {
    static final byte[] DOCUMENT = "Contract No. 7".getBytes(StandardCharsets.UTF_8);

    /** A CMS SignedData message over DOCUMENT, with the signer's and the given certificates. */
    static byte[] sign(HeldCertificate signer, boolean detached, HeldCertificate... certificates) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The signer info is built from the certificate, so it names the signer by issuer and
        // serial, and attachedSignature sees a null subject key identifier.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer.keyPair().getPrivate()), signer.certificate()));
        generator.addCertificates(new JcaCertStore(Arrays.asList(signer.certificate())));
        // Each extra certificate goes in through its own store; all of them join the signer's
        // certificate in the message.
        for (HeldCertificate certificate : certificates) {
            generator.addCertificates(new JcaCertStore(Arrays.asList(certificate.certificate())));
        }
        // generate's second argument asks for the content to be encapsulated, hence the inverted
        // detached flag.
        return generator.generate(new CMSProcessableByteArray(DOCUMENT), !detached).getEncoded();
    }

    @Test
    public void attachedSignature() throws Exception {
        LocalCa ca = new LocalCa("Test CA");
        HeldCertificate signer = ca.issue("Signer");
        HeldCertificate other = ca.issue("Other");
        Pkcs7HandlerFactory factory = Pkcs7HandlerFactory.getInstance(TestCrypto.bind(new CryptoServiceStandIn()));

        // The root is embedded, which lets getIssuerCert find the issuer inside the message.
        Pkcs7Handler pkcs7 = factory.create("der", new ByteArrayInputStream(sign(signer, false, ca.root)));
        assertEquals(Pkcs7Handler.ContentType.ctSignedData, pkcs7.getContentType());
        assertFalse(pkcs7.isDetached());
        assertArrayEquals(DOCUMENT, pkcs7.getContent());

        SignerInfo info = pkcs7.getSignerInfos()[0];
        assertEquals(1, pkcs7.getSignerInfos().length);
        assertEquals("Test CA", new AvX500UName(info.getIssuer()).getCommonName());
        // The serial comes back as bytes, and BigInteger reads them as a signed big-endian
        // integer.
        assertEquals(signer.certificate().getSerialNumber(), new java.math.BigInteger(info.getSerialNumber()));
        assertNull(info.getSubjectKeyIdentifier());
        assertEquals(signer.certificate(), info.getCertificate());
        assertEquals(ca.root.certificate(), info.getIssuerCert());

        // With null content the attached content is checked, and with no certificate argument the
        // embedded signer certificate is used.
        assertTrue(pkcs7.verify(info, null));
        assertTrue(pkcs7.verify(info, null, signer.certificate()));
        // A different certificate from the same CA fails, so a supplied certificate is used in
        // place of the embedded one.
        assertFalse(pkcs7.verify(info, null, other.certificate()));

        pkcs7.trustWithoutCRL(true);
        try {
            // Here an unknown profile throws, whereas CertVerify reports it in its result.
            pkcs7.openTrustProfile("missing");
            fail();
        } catch (HLException e) {
            assertEquals("Trust profile not found: missing", e.getMessage());
        }
        pkcs7.close();

        // A plain data ContentInfo has content but no signers, which gives an empty array rather
        // than null.
        Pkcs7Handler data = factory.create("der", new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(DOCUMENT)).getEncoded("DER"));
        assertEquals(Pkcs7Handler.ContentType.ctData, data.getContentType());
        assertArrayEquals(DOCUMENT, data.getContent());
        assertEquals(0, data.getSignerInfos().length);
        data.close();

        try {
            // The raw document is not PEM, so creation fails with the generic OTHER_ERROR code.
            factory.create("pem", DOCUMENT);
            fail();
        } catch (Pkcs7Exception e) {
            assertEquals(HLException.OTHER_ERROR, e.getCode());
        }
    }

    @Test
    public void detachedSignature() throws Exception {
        HeldCertificate signer = new LocalCa("Test CA").issue("Signer");
        ServiceCrypto service = TestCrypto.bind(new CryptoServiceStandIn());

        // The format name is also accepted in upper case.
        Pkcs7Handler pkcs7 = Pkcs7HandlerFactory.getInstance(service).create("DER", sign(signer, true));
        assertTrue(pkcs7.isDetached());
        // A detached message has no content to return, and with no extra certificates embedded the
        // issuer certificate is null.
        assertNull(pkcs7.getContent());
        assertNull(pkcs7.getSignerInfos()[0].getIssuerCert());

        SignerInfo info = pkcs7.getSignerInfos()[0];
        assertTrue(pkcs7.verify(info, DOCUMENT));
        // The external content must match exactly; changing one character fails verification.
        assertFalse(pkcs7.verify(info, "Contract No. 8".getBytes(StandardCharsets.UTF_8)));
        pkcs7.close();
    }
}
