/*
 * Exposes one signer of a PKCS#7 structure held by the remote service, addressed by the parent
 * context handle and the signer's zero-based index. Each getter asks the service for one field and
 * raises Pkcs7Exception only when the result is null and the context's result code is nonzero. The
 * signer and issuer certificates are parsed from their encoded bytes on first request and cached.
 */
package by.peltelin.crypto.service.hl.core;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.CertificateUtil;
import by.peltelin.crypto.service.hl.Pkcs7Exception;
import by.peltelin.crypto.service.hl.SignerInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public final class Pkcs7SignerInfo extends ServiceComponent implements SignerInfo {

	/**
	 * Shared with the owning Pkcs7Object; this class never releases it.
	 */
	private int ctx;
	/**
	 * Signer index, also read by Pkcs7Object.verify through getNum.
	 */
	private int num;

	/**
	 * Caches for the parsed certificates; null means not yet fetched or none was returned, so a
	 * null result is requested again on the next call.
	 */
	private X509Certificate certificate;
	private X509Certificate issuerCertificate;

	Pkcs7SignerInfo(ServiceCrypto service, int ctx, int num) {
		super(service);
		this.ctx = ctx;
		this.num = num;
	}

	@Override
	public byte[] getSubjectKeyIdentifier() throws RemoteException, Pkcs7Exception {
		byte[] data = getService().getPkcs7SgnInfoSubjKeyId(ctx, num);
		// A null with result code 0 is handed to the caller unchanged.
		if(data == null && RemoteUtils.getRemoteErrorCode(getService(), ctx) != 0){
			throw new Pkcs7Exception(RemoteUtils.getRemoteError(getService(), ctx));
		}

		return data;
	}

	@Override
	public byte[] getIssuer() throws RemoteException, Pkcs7Exception {
		byte[] data = getService().getPkcs7SgnInfoIssuer(ctx, num);
		if(data == null && RemoteUtils.getRemoteErrorCode(getService(), ctx) != 0){
			throw new Pkcs7Exception(RemoteUtils.getRemoteError(getService(), ctx));
		}

		return data;
	}

	@Override
	public byte[] getSerialNumber() throws RemoteException, Pkcs7Exception {
		byte[] data = getService().getPkcs7SgnInfoSerialNumber(ctx, num);
		if(data == null && RemoteUtils.getRemoteErrorCode(getService(), ctx) != 0){
			throw new Pkcs7Exception(RemoteUtils.getRemoteError(getService(), ctx));
		}

		return data;
	}

	@Override
	public X509Certificate getCertificate() throws RemoteException, Pkcs7Exception, CertificateException{
		if(certificate != null){
			return certificate;
		}

		byte[] data = getService().getPkcs7SgnInfoCertificate(ctx, num);
		if(data == null && RemoteUtils.getRemoteErrorCode(getService(), ctx) != 0){
			throw new Pkcs7Exception(RemoteUtils.getRemoteError(getService(), ctx));
		}

		// null with result code 0 means the service returned no certificate for this signer; it is
		// returned without caching.
		if(data == null){
			return null;
		}

		InputStream in = new ByteArrayInputStream(data);
		certificate = CertificateUtil.generateCertificate(in);
		return certificate;
	}

	@Override
	public X509Certificate getIssuerCert() throws RemoteException, Pkcs7Exception, CertificateException {
		if(issuerCertificate != null){
			return issuerCertificate;
		}

		byte[] data = getService().getPkcs7SgnInfoIssuerCertificate(ctx, num);
		if(data == null && RemoteUtils.getRemoteErrorCode(getService(), ctx) != 0){
			throw new Pkcs7Exception(RemoteUtils.getRemoteError(getService(), ctx));
		}

		if(data == null){
			return null;
		}

		InputStream in = new ByteArrayInputStream(data);
		issuerCertificate = CertificateUtil.generateCertificate(in);
		return issuerCertificate;
	}

	int getNum() {
		return num;
	}
}
