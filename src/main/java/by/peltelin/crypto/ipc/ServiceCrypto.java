/*
 * Declares the client-side API of a crypto service that is bound through Android IPC, so almost
 * every call can throw RemoteException. Callers first check binding and the interface version,
 * then get an int context handle from createHLContext. That handle is passed as hlHandle to the
 * digest, PKCS#7, certificate-chain and HTTPS methods, and finally to releaseHLContext. Several
 * methods also throw VerException. Connection changes reach the caller through the nested
 * CryptoServiceConnection listener.
 */
package by.peltelin.crypto.ipc;

import android.os.RemoteException;

public interface ServiceCrypto
{
	public boolean isServiceBound();
	public boolean isServiceAvailable();

	public int getState();

	public void unbindService();

	public boolean verifyCert(int handle, byte[] newCert, String idParams) throws RemoteException;

	public boolean isVersionAcceptable(String idVersion) throws RemoteException;
	/**
	 * Performs the same check as isVersionAcceptable, but reports the outcome by throwing
	 * VerException instead of returning a boolean.
	 */
	public void verifyVersionAcceptable(String idVersion) throws
			VerException, RemoteException;
	public String getInterfaceVersionStr() throws RemoteException;

	/**
	 * The returned int is the hlHandle that every per-context method below requires. Pair each
	 * call with releaseHLContext.
	 */
	public int createHLContext()throws RemoteException;

	public void releaseHLContext(int hlHandle)throws RemoteException;

	/**
	 * Reads the result code and message stored in the given context, so calls on one context do
	 * not mix their status with another's.
	 */
	public int getOperationResultCode(int hlHandle)throws RemoteException;

	public String getOperationResultMessage(int hlHandle)throws RemoteException;

	public boolean trustWithoutCRL(int hlHandle, boolean trusted) throws RemoteException, VerException;

	public boolean openProfile(int hlHandle, String idProfileName) throws RemoteException, VerException;

	public boolean closeProfile(int hlHandle) throws RemoteException, VerException;

	/**
	 * The digest runs as three steps on one context: init names the algorithm, update takes the
	 * data and can be called once per chunk, and getMessageDigest returns the digest bytes.
	 */
	public boolean initMessageDigest(int hlHandle, String algo) throws RemoteException;
	public boolean updateMessageDigest(int hlHandle, byte[] data) throws RemoteException;
	public byte[] getMessageDigest(int hlHandle) throws RemoteException;

	public boolean initPkcs7(int hlHandle, byte[] pkcs7) throws RemoteException;
	public boolean isPkcs7Detached(int hlHandle) throws RemoteException;

	public int getPkcs7ContentType(int hlHandle) throws RemoteException;
	public byte[] getPkcs7Content(int hlHandle) throws RemoteException;

	/**
	 * Each per-signer getter below takes an iSgnInfo index, and this count bounds that index.
	 */
	public int getPkcs7SgnInfoCount(int hlHandle) throws RemoteException;
	public byte[] getPkcs7SgnInfoSubjKeyId(int hlHandle, int iSgnInfo) throws RemoteException;
	public byte[] getPkcs7SgnInfoSerialNumber(int hlHandle, int iSgnInfo) throws RemoteException;

	public byte[] getPkcs7SgnInfoCertificate(int hlHandle, int iSgnInfo) throws RemoteException;
	public byte[] getPkcs7SgnInfoIssuer(int hlHandle, int iSgnInfo) throws RemoteException;
	public byte[] getPkcs7SgnInfoIssuerCertificate(int hlHandle, int iSgnInfo) throws RemoteException;

	/**
	 * Verifies against the caller's cert and hash at the time given by iDate, using the PKCS#7
	 * loaded by initPkcs7 on the same handle.
	 */
	public boolean pkcs7Verify(int hlHandle, int iDate, byte[] cert, byte[] hash) throws RemoteException;

	public boolean setSecurityLevel(int hlHandle, String securityLevel) throws
			RemoteException, VerException;
	public boolean setRequestProperty(int hlHandle, String sKey, String sValue) throws
			RemoteException, VerException;

	public boolean addCertToChain(int hlHandle, byte[] penCert) throws RemoteException;
	/**
	 * Together with getCertChainElem, walks the chain built by addCertToChain, with iElem indexing
	 * up to this count.
	 */
	public int getCertChainCount(int hlHandle) throws RemoteException, VerException;
	public byte[] getCertChainElem(int hlHandle, int iElem) throws RemoteException, VerException;

	/**
	 * Starts an HTTPS request on the context. The parameter, option and output-stream setters
	 * below then configure the request before it is sent.
	 */
	public boolean initHttps(int hlHandle, String pidUrlProfile) throws RemoteException;
	public boolean setHttpsFileParam(int hlHandle, String sParamName,
			String sFileName, String sMimeType, byte[] penData) throws RemoteException;
	public boolean setHttpsFileParamPart(int hlHandle, String sParamName, String sFileName,
			String sMimeType, byte[] penData) throws RemoteException, VerException;
	public boolean setHttpsStringParam(int hlHandle, String sParamName, String pidData) throws RemoteException;
	public boolean setHttpsStringParamPart(int hlHandle, String sParamName, String pidData) throws
			RemoteException, VerException;

	public boolean setHttpsOption(int hlHandle, String sOptionName, String sOptionValue) throws RemoteException;
	public String getHttps(int hlHandle) throws RemoteException;
	public String postHttps(int hlHandle) throws RemoteException;

	public byte[] performHttpsRequest(int hlHandle, String sUrl) throws RemoteException, VerException;
	public String execStringHttps(int hlHandle, String sUrl) throws RemoteException, VerException;
	public byte[] execByteHttps(int hlHandle, String sUrl) throws RemoteException, VerException;

	public byte[] getNextByteResultPart(int hlHandle) throws RemoteException, VerException;
	public String getNextStringResultPart(int hlHandle) throws RemoteException, VerException;
	public String[] getHttpsResponseHeaders(int hlHandle) throws RemoteException, VerException;
	public int getHttpsResultCode(int hlHandle) throws RemoteException, VerException;
	public String getHttpsResultMessage(int hlHandle) throws RemoteException, VerException;

	public boolean setHttpsOutputStreamData(int hlHandle, byte[] penData) throws
			RemoteException, VerException;
	public boolean setHttpsOutputStreamDataPart(int hlHandle, byte[] penData) throws
			RemoteException, VerException;

	/**
	 * Listener passed to ServiceCryptoFactory.bindService. It receives the service instance when
	 * the connection is made and when it is lost.
	 */
	interface CryptoServiceConnection {
		public void onServiceConnected(ServiceCrypto serviceCrypto);
		public void onServiceDisconnected(ServiceCrypto serviceCrypto);
	}
}
