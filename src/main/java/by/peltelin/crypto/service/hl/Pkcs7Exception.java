/*
 * HLException subtype for PKCS#7 handling failures, built from a code and message or a remote
 * ErrorInfo.
 */
package by.peltelin.crypto.service.hl;

public class Pkcs7Exception extends HLException {
	public Pkcs7Exception(int code, String msg) {
		super(code, msg);
	}

	public Pkcs7Exception(int code, String message, Throwable cause) {
		super(code, message, cause);
	}

	public Pkcs7Exception(ErrorInfo error) {
		super(error);
	}

}
