/*
 * Declares incremental hashing: bytes are fed with update, whole or as an offset and length slice,
 * and digest returns the hash.
 */
package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

public interface MessageDigest extends Closeable {

	void update(byte[] buffer) throws RemoteException, MessageDigestException;

	void update(byte[] buffer, int offset, int length) throws RemoteException, MessageDigestException;

	byte[] digest() throws RemoteException, MessageDigestException;
}
