/*
 * Each getInstance call returns a new factory around the given Context. bindService builds a fresh
 * ServiceCryptoImpl with the listener and returns whether its bindAndConnect succeeded.
 */
package by.peltelin.crypto.ipc;

import android.content.Context;

public final class ServiceCryptoFactory
{
	private final Context	context;

	private ServiceCryptoFactory(Context context)
	{
		this.context = context;
	}

	public static ServiceCryptoFactory getInstance(Context context)
	{
		return new ServiceCryptoFactory(context);
	}


	public boolean bindService(ServiceCrypto.CryptoServiceConnection listener)
	{
		ServiceCryptoImpl scl = new ServiceCryptoImpl(this.context, listener);
		return scl.bindAndConnect();
	}
}
