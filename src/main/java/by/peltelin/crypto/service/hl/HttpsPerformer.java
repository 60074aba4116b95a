package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

import java.security.cert.CertPath;
import java.security.cert.TrustAnchor;

/**
 * One configured HTTPS request. Close it when done.
 */
public interface HttpsPerformer extends Closeable, TrustProfiledConnector {

	/**
	 * Выполняет GET запрос и возвращает ответ в виде строки.
	 * 
	 * @return Результат запроса.
	 * @throws HttpsException
	 * @throws RemoteException
	 */
	String get() throws RemoteException, HttpsException;

	/**
	 * Выполняет POST запрос.
	 * 
	 * @throws HttpsException
	 * @throws RemoteException
	 */
	String post() throws RemoteException, HttpsException;

	/**
	 * Sends the request with the given method name and returns the response as raw bytes.
	 */
	byte[] performHttpsRequest(String method) throws RemoteException, HttpsException;

	int getHttpsResultCode() throws RemoteException, HttpsException;

	String getHttpsResultMessage() throws RemoteException, HttpsException;

	CertPath getCertPath();

	TrustAnchor getTrustAnchor();

	String[] getHttpsResponseHeaders() throws RemoteException, HttpsException;
}
