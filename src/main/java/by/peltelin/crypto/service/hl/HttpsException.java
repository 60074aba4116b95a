/*
 * HLException subtype for HTTPS failures, built from a code and message or a remote ErrorInfo.
 */
package by.peltelin.crypto.service.hl;

public class HttpsException extends HLException {
	public HttpsException(int code, String msg) {
		super(code, msg);
	}

	public HttpsException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}

	public HttpsException(ErrorInfo remoteError) {
		super(remoteError);
	}

}
