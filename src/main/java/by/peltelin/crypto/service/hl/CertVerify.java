/*
 * Declares certificate verification for a chain with an OID, a single certificate, or a
 * certificate with signed data.
 */
package by.peltelin.crypto.service.hl;

import java.security.cert.X509Certificate;

public interface CertVerify extends TrustProfiledVerifier {

	CertVerifyResult verify(X509Certificate[] certs, String oid);

	CertVerifyResult verify(X509Certificate cert);

	CertVerifyResult verify(X509Certificate cert, Pkcs7Handler sd);

}
