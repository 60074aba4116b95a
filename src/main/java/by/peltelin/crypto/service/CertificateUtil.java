/*
 * Turns a stream into an X509Certificate through the platform's X.509 CertificateFactory; a stream
 * that cannot be parsed surfaces as CertificateException.
 */
package by.peltelin.crypto.service;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Parses X.509 certificates, DER or PEM.
 */
public final class CertificateUtil {

    private CertificateUtil() {
    }

    public static X509Certificate generateCertificate(InputStream in) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
}
