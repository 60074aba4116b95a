/*
 * Reports a crypto service version mismatch, always with BAD_VERSION_ERROR, from a message or from
 * a VerException's message.
 */
package by.peltelin.crypto.service.hl;

import by.peltelin.crypto.ipc.VerException;

public class VersionException extends HLException {

	/**
	 * Preset message for callers to use when the service lacks a method.
	 */
	public static final String METHOD_NOT_SUPPORTED_BY_CRYPTO_SERVICE = "Method not supported by crypto service"; 
	
	public VersionException(String msg) {
		super(BAD_VERSION_ERROR, msg);
	}

	public VersionException(VerException e) {
		super(BAD_VERSION_ERROR, e.getMessage());
	}

}
