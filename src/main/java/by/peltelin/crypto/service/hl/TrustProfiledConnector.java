package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

/**
 * Adds a connection security level to trust profile handling.
 */
public interface TrustProfiledConnector extends TrustProfiled {


	/**
	 * Устанавливает уровень безопасности соединения.
	 * @param securityLevel
	 * @throws HLException
	 * @throws RemoteException
	 */
	public void setSecurityLevel(HttpsSecurityLevel securityLevel) throws HLException, RemoteException;

}
