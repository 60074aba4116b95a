/*
 * Declares opening and closing a trust profile selected by a profile list string.
 */
package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

public interface TrustProfiled {

	void openTrustProfile(String profileList) throws HLException, RemoteException;

	void closeTrustProfile() throws HLException, RemoteException;

}
