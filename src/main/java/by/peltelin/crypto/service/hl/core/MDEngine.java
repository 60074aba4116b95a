/*
 * Computes a message digest through a remote crypto service that holds the state under an integer
 * context handle. The constructor creates the context and selects the algorithm by name, update
 * calls stream bytes into it, and digest fetches the result. Each failed service call becomes a
 * MessageDigestException carrying the service's code and message for this context.
 */
package by.peltelin.crypto.service.hl.core;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.MessageDigest;
import by.peltelin.crypto.service.hl.MessageDigestException;

import java.util.Arrays;

public final class MDEngine extends ServiceComponent implements MessageDigest {

	/**
	 * Service-side context handle; 0 marks it as already released.
	 */
	private int ctx;

	public MDEngine(ServiceCrypto service, String mdName) throws RemoteException, MessageDigestException {
		super(service);
		ctx = getService().createHLContext();
		if (!getService().initMessageDigest(ctx, mdName)) {
			throw new MessageDigestException(RemoteUtils.getRemoteError(getService(), ctx));
		}
	}

	@Override
	public void update(byte[] data) throws RemoteException, MessageDigestException {
		if (!getService().updateMessageDigest(ctx, data)) {
			throw new MessageDigestException(RemoteUtils.getRemoteError(getService(), ctx));
		}
	}

	@Override
	public void update(byte[] data, int offset, int len) throws RemoteException, MessageDigestException {
        // The service call takes a whole array, so the slice is copied first: offset 2 and len 3
        // send data[2], data[3] and data[4].
        byte[] subdata = Arrays.copyOfRange(data, offset, offset + len);
	    if (!getService().updateMessageDigest(ctx, subdata)) {
            throw new MessageDigestException(RemoteUtils.getRemoteError(getService(), ctx));
        }
	}

	@Override
	public byte[] digest() throws RemoteException, MessageDigestException {
		byte[] digest;
		try {
			digest = getService().getMessageDigest(ctx);
			if (digest == null || digest.length == 0) {
				throw new MessageDigestException(RemoteUtils.getRemoteError(getService(), ctx));
			}
		} finally {
			// The release runs whether or not a digest came back, so one engine yields at most one
			// digest; ctx is then 0, which makes a later close do nothing.
			try {
				getService().releaseHLContext(ctx);
			} catch (RemoteException e){
				e.printStackTrace();
			}

			ctx = 0;
		}

		return digest;
	}

	@Override
	public void close() {
		if(ctx != 0){
			try {
				getService().releaseHLContext(ctx);
				ctx = 0;
			} catch (RemoteException e){

			}
		}
	}

	@Override
	protected void finalize() {
		close();
	}
}
