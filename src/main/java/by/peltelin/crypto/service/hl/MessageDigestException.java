/*
 * HLException subtype for hash failures, built only from a remote ErrorInfo.
 */
package by.peltelin.crypto.service.hl;

public class MessageDigestException extends HLException {
	public MessageDigestException(ErrorInfo error) {
		super(error);
	}

}
