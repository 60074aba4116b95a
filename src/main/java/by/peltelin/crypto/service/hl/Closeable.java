/*
 * Declares a close operation that can fail with a remote service exception.
 */
package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

public interface Closeable {

	void close() throws RemoteException;
	
}
