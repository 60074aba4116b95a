/*
 * Adds a switch letting verification trust certificates without CRL checks.
 */
package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

public interface TrustProfiledVerifier extends TrustProfiled {

	void trustWithoutCRL(boolean value) throws HLException, RemoteException;
	
}
