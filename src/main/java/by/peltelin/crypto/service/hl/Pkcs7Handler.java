package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

import java.security.cert.X509Certificate;

/**
 * A parsed PKCS#7 ContentInfo. Close it when done.
 */
public interface Pkcs7Handler extends TrustProfiledVerifier, Closeable {

	public enum ContentType {
		ctNoType, ctData, ctSignedData, ctEnvelopedData, ctSignedEnvelopedData, ctDigestedData, ctEncryptedData
	}

	/**
	 * <p>
	 * Получает тип контента ContentInfo
	 * </p>
	 * 
	 * @return Тип контента
	 * @throws RemoteException
	 * @throws Pkcs7Exception
	 */
	ContentType getContentType() throws RemoteException, Pkcs7Exception;

	/**
	 * <p>
	 * Проверяет, является ли подпись отделенной
	 * </p>
	 * 
	 * @return true, если подпись отделенная
	 * @throws RemoteException
	 * @throws Pkcs7Exception
	 */
	boolean isDetached() throws RemoteException, Pkcs7Exception;

	/**
	 * <p>
	 * Получает содержимое контента в кодировке DER. Используется для SignedData,
	 * EnvelopedData, SignedEnvelopedData, EncryptedData, Data
	 * </p>
	 * 
	 * @return Содержимое
	 * @throws RemoteException
	 * @throws Pkcs7Exception
	 */
	byte[] getContent() throws RemoteException, Pkcs7Exception;

	boolean verify(SignerInfo signer, byte[] data) throws RemoteException, Pkcs7Exception;

	boolean verify(SignerInfo signer, byte[] data, X509Certificate cert) throws RemoteException, Pkcs7Exception;

	/**
	 * Unlike the other methods, this one declares no checked exceptions.
	 */
	SignerInfo[] getSignerInfos();

}
