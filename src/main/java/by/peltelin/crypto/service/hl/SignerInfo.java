/*
 * Describes one signer of PKCS#7 signed data: issuer, serial number and subject key identifier as
 * raw bytes, plus its own and its issuer's certificate, either of which may fail to decode.
 */
package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface SignerInfo {

	byte[] getIssuer() throws RemoteException, Pkcs7Exception;

	byte[] getSerialNumber() throws RemoteException, Pkcs7Exception;

	byte[] getSubjectKeyIdentifier() throws RemoteException, Pkcs7Exception;
	
	X509Certificate getCertificate() throws RemoteException, Pkcs7Exception, CertificateException;
	
	X509Certificate getIssuerCert() throws RemoteException, Pkcs7Exception, CertificateException;

}
