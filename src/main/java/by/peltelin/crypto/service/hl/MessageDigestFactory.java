/*
 * Creates hash engines on the crypto service for a named algorithm.
 */
package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.core.MDEngine;
import by.peltelin.crypto.service.hl.core.ServiceComponent;

public final class MessageDigestFactory extends ServiceComponent {
	/**
	 * Name constants for callers; create does not check against them and passes any string
	 * straight to the engine.
	 */
	public static final String SHA_MD = "SHA-1";
	public static final String SHA224_MD = "SHA-224";
	public static final String SHA256_MD = "SHA-256";
	public static final String SHA384_MD = "SHA-384";
	public static final String SHA512_MD = "SHA-512";
	public static final String BELT_MD = "Belt";
	public static final String BHF_MD = "BHF";

	public static MessageDigestFactory getInstance(ServiceCrypto service) {
		return new MessageDigestFactory(service);
	}

	protected MessageDigestFactory(ServiceCrypto service) {
		super(service);
	}

	public MessageDigest create(String algorithm) throws RemoteException, MessageDigestException {
		// A new MDEngine per call, so each digest keeps its own state; any rejection of the name
		// comes from the MDEngine constructor.
		return new MDEngine(getService(), algorithm);
	}

}
