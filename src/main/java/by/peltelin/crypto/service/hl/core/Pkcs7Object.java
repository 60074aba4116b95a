/*
 * Wraps a PKCS#7 structure held by a remote crypto service behind one integer context handle.
 * Constructors create the context and, when given bytes or a stream, load the structure and build
 * one Pkcs7SignerInfo per signer, each sharing this context and keyed by its index. Queries,
 * verification and trust-profile calls all go to the service with that handle. A result that looks
 * like failure (false, negative, null) becomes an exception only when the service also reports a
 * nonzero result code for the context. close and finalize release the context, after which the
 * signer infos still hold the released handle.
 */
package by.peltelin.crypto.service.hl.core;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.ipc.VerException;
import by.peltelin.crypto.service.hl.HLException;
import by.peltelin.crypto.service.hl.Pkcs7Exception;
import by.peltelin.crypto.service.hl.Pkcs7Handler;
import by.peltelin.crypto.service.hl.SignerInfo;
import by.peltelin.crypto.service.hl.TrustProfiledVerifier;
import by.peltelin.crypto.service.hl.VersionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public final class Pkcs7Object extends ServiceComponent implements Pkcs7Handler, TrustProfiledVerifier {

	/**
	 * Integer content-type codes returned by the service, mapped to ContentType in
	 * convertToContentType.
	 */
	private static final int PKCS7_NO_TYPE = 0;
	private static final int PKCS7_DATA = 1;
	private static final int PKCS7_SIGNED_DATA = 2;
	private static final int PKCS7_ENVELOPED_DATA = 3;
	private static final int PKCS7_SIGNED_AND_ENVELOPED_DATA = 4;
	private static final int PKCS7_DIGESTED_DATA = 5;
	private static final int PKCS7_ENCRYPTED_DATA = 6;

	private int ctx;
	/**
	 * Built in loadPkcs7; stays null when the no-data constructor is used.
	 */
	private SignerInfo[] signerInfos;


	public Pkcs7Object(ServiceCrypto service) throws RemoteException {
		super(service);
		initCtx();
	}

	public Pkcs7Object(ServiceCrypto service, byte[] pkcs7data) throws IOException, RemoteException, Pkcs7Exception {
		super(service);
		initCtx();
		loadPkcs7(pkcs7data);
	}

	public Pkcs7Object(ServiceCrypto service, InputStream pkcs7Stream) throws RemoteException, Pkcs7Exception, IOException {
		super(service);
		initCtx();

		byte[] data = readStream(pkcs7Stream);
		loadPkcs7(data);
	}

    @Override
    public SignerInfo[] getSignerInfos() {
        return signerInfos;
    }

    @Override
	public boolean verify(SignerInfo signerInfo, byte[] data) throws RemoteException, Pkcs7Exception {
		// The cast requires signerInfo to be a Pkcs7SignerInfo, whose index selects the signer;
		// null means no explicit signer certificate is passed.
		boolean res = getService().pkcs7Verify(ctx, ((Pkcs7SignerInfo)signerInfo).getNum(), data, null);
		// false with result code 0 is returned as an ordinary verification result; a nonzero code
		// turns it into a Pkcs7Exception.
		if(!res && RemoteUtils.getRemoteErrorCode(getService(), ctx) != 0){
			throw new Pkcs7Exception(RemoteUtils.getRemoteError(getService(), ctx));
		}

		return res;
	}

	@Override
	public boolean verify(SignerInfo signerInfo, byte[] data, X509Certificate signerCertificate)
			throws RemoteException, Pkcs7Exception {

		byte[] certData;
		try {
			// A null certificate is sent as null, the same as the two-argument verify.
			certData = signerCertificate != null ? signerCertificate.getEncoded() : null;
		} catch (CertificateEncodingException e) {
			throw new Pkcs7Exception(HLException.SIGNER_CERT_PARSE_ERROR, "Certificate encoding");
		}

		boolean res = getService().pkcs7Verify(ctx, ((Pkcs7SignerInfo)signerInfo).getNum(), data, certData);
		if(!res && RemoteUtils.getRemoteErrorCode(getService(), ctx) != 0){
			throw new Pkcs7Exception(RemoteUtils.getRemoteError(getService(), ctx));
		}

		return res;
	}

	@Override
	public boolean isDetached() throws RemoteException, Pkcs7Exception {

		boolean detached = getService().isPkcs7Detached(ctx);
		// false is ambiguous here, so the result code decides between "not detached" and an error.
		if(!detached && RemoteUtils.getRemoteErrorCode(getService(), ctx) != 0){
			throw new Pkcs7Exception(RemoteUtils.getRemoteError(getService(), ctx));
		}
		return detached;
	}

	@Override
	public ContentType getContentType() throws RemoteException, Pkcs7Exception {
		int ct = getService().getPkcs7ContentType(ctx);
		// A negative code with result code 0 is not an error and falls through to
		// convertToContentType, where -1 gives ctNoType.
		if(ct < 0 && RemoteUtils.getRemoteErrorCode(getService(), ctx) != 0){
			throw new Pkcs7Exception(RemoteUtils.getRemoteError(getService(), ctx));
		}

		return convertToContentType(ct);
	}

	@Override
	public byte[] getContent() throws RemoteException, Pkcs7Exception {
		byte[] data = getService().getPkcs7Content(ctx);
		if(data == null && RemoteUtils.getRemoteErrorCode(getService(), ctx) != 0){
			throw new Pkcs7Exception(RemoteUtils.getRemoteError(getService(), ctx));
		}

		return data;
	}

	@Override
	public void trustWithoutCRL(boolean ignoreCRL) throws HLException, RemoteException {
		// A VerException from the service is rethrown as VersionException; a false return becomes
		// HLException with the context's error. The profile methods below follow the same pattern.
		try {
			boolean rv = getService().trustWithoutCRL(ctx, ignoreCRL);
			if (!rv)
				throw new HLException(RemoteUtils.getRemoteError(getService(), ctx));
		} catch (VerException e) {
			throw new VersionException(e);
		}
	}

	@Override
	public void openTrustProfile(String profileList) throws HLException, RemoteException {
		try {
			boolean rv = getService().openProfile(ctx, profileList);
			if (!rv)
				throw new HLException(RemoteUtils.getRemoteError(getService(), ctx));
		} catch (VerException e) {
			throw new VersionException(e);
		}
	}

	@Override
	public void closeTrustProfile() throws HLException, RemoteException {
		try {
			boolean rv = getService().closeProfile(ctx);
			if (!rv)
				throw new HLException(RemoteUtils.getRemoteError(getService(), ctx));
		} catch (VerException e) {
			throw new VersionException(e);
		}
	}

	@Override
	public void close() {
		// A RemoteException leaves ctx unchanged, so a later close or finalize tries the release
		// again.
		if(ctx != 0){
			try {
				getService().releaseHLContext(ctx);
				ctx = 0;
			} catch (RemoteException e){

			}
		}
	}

	private void initCtx() throws RemoteException{
		ctx = getService().createHLContext();
	}

	private void loadPkcs7(byte[] data) throws RemoteException, Pkcs7Exception {
		getService().initPkcs7(ctx, data);

		// One signer info per reported signer, each bound to this context and its zero-based
		// index; a count of 0 gives an empty array.
		signerInfos = new SignerInfo[getSignCount()];
		for (int i = 0; i < signerInfos.length; i++) {
			signerInfos[i] = new Pkcs7SignerInfo(getService(), ctx, i);
		}
	}

	/**
	 * Number of signers in the loaded structure; throws only when the count is negative and the
	 * service reports an error.
	 */
	private int getSignCount() throws RemoteException, Pkcs7Exception{
		int cnt = getService().getPkcs7SgnInfoCount(ctx);
		if(cnt < 0 && RemoteUtils.getRemoteErrorCode(getService(), ctx) != 0){
			throw new Pkcs7Exception(RemoteUtils.getRemoteError(getService(), ctx));
		}

		return cnt;
	}

	/**
	 * Lets other classes in this package reach the handle.
	 */
	int getCtx() {
		return ctx;
	}

	@Override
	protected void finalize() {
		close();
	}

	/**
	 * Reads one byte at a time until end of stream and leaves the stream open for the caller to
	 * close.
	 */
	private byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int num;
		while ((num = in.read()) != - 1) {
			out.write(num);
		}

		return out.toByteArray();
	}

	private ContentType convertToContentType(int ct) {
		switch (ct) {
			case PKCS7_NO_TYPE:
				return ContentType.ctNoType;
			case PKCS7_DATA:
				return ContentType.ctData;
			case PKCS7_SIGNED_DATA:
				return ContentType.ctSignedData;
			case PKCS7_ENVELOPED_DATA:
				return ContentType.ctEnvelopedData;
			case PKCS7_SIGNED_AND_ENVELOPED_DATA:
				return ContentType.ctSignedEnvelopedData;
			case PKCS7_DIGESTED_DATA:
				return ContentType.ctDigestedData;
			case PKCS7_ENCRYPTED_DATA:
				return ContentType.ctEncryptedData;
			default:
				return ContentType.ctNoType;
		}
	}
}
