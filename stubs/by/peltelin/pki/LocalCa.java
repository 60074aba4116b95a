/*
 * Stand-in for the PKI's certificate authority: a local CA made with okhttp-tls's HeldCertificate,
 * issuing server, user and intermediate certificates and signing CRLs with Bouncy Castle.
 */
package by.peltelin.pki;

import by.peltelin.android.avpcm3.CryptoServiceStandIn;

import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.tls.HeldCertificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class LocalCa {
    private static final AtomicLong SERIALS = new AtomicLong(System.currentTimeMillis());

    public final HeldCertificate root;

    public LocalCa(String name) {
        root = new HeldCertificate.Builder()
                .commonName(name)
                .serialNumber(SERIALS.incrementAndGet())
                .certificateAuthority(1)
                .build();
    }

    /** A certificate signed by issuer: a CA when ca, else an end entity for the given host names. */
    public static HeldCertificate issue(HeldCertificate issuer, String commonName, boolean ca, String... hosts) {
        HeldCertificate.Builder builder = new HeldCertificate.Builder()
                .commonName(commonName)
                .organizationalUnit("Shop")
                .serialNumber(SERIALS.incrementAndGet())
                .signedBy(issuer);
        if (ca) {
            builder.certificateAuthority(0);
        }
        for (String host : hosts) {
            builder.addSubjectAlternativeName(host);
        }
        return builder.build();
    }

    public HeldCertificate issue(String commonName, String... hosts) {
        return issue(root, commonName, false, hosts);
    }

    /** A CRL of issuer that revokes the given serial numbers. */
    public static X509CRL crl(HeldCertificate issuer, BigInteger... revoked) {
        try {
            Date now = new Date();
            X509v2CRLBuilder builder = new X509v2CRLBuilder(
                    X500Name.getInstance(issuer.certificate().getSubjectX500Principal().getEncoded()),
                    new Date(now.getTime() - 60_000));
            builder.setNextUpdate(new Date(now.getTime() + 86_400_000));
            for (BigInteger serial : revoked) {
                builder.addCRLEntry(serial, now, CRLReason.keyCompromise);
            }
            return new JcaX509CRLConverter().getCRL(builder.build(
                    new JcaContentSignerBuilder("SHA256withECDSA").build(issuer.keyPair().getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A trust profile of this CA with its CRL, for the crypto service stand-in. */
    public CryptoServiceStandIn.TrustProfile profile(String name, BigInteger... revoked) {
        return new CryptoServiceStandIn.TrustProfile(name,
                Collections.singletonList(root.certificate()), Arrays.asList(crl(root, revoked)));
    }
}
