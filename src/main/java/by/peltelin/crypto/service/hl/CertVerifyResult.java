/*
 * Exposes the outcome of a certificate check: path, anchor, code, message and validity.
 */
package by.peltelin.crypto.service.hl;

import java.security.cert.CertPath;
import java.security.cert.TrustAnchor;

public interface CertVerifyResult {

	CertPath getCertPath();
	
	TrustAnchor getTrustAnchor();
	
	int getResultCode();
	
	String getResultMsg();
	
	boolean isCertValid();

}
