/*
 * Carries an integer error code alongside the message for failures in the high-level crypto API.
 * The code is either given directly as a constant or taken from an ErrorInfo pair reported by the
 * remote service.
 */
package by.peltelin.crypto.service.hl;

public class HLException extends Exception {

	/**
	 * Codes are negative except NO_ERROR; only NO_ERROR, OTHER_ERROR, BAD_VERSION_ERROR and
	 * SIGNER_CERT_PARSE_ERROR are public, the rest can be used only inside this class.
	 */
	public static final int NO_ERROR = 0;
	public static final int OTHER_ERROR = -111;
	public static final int BAD_VERSION_ERROR = -99;
	private static final int TLS_INIT_ERROR = -100;
	private static final int HTTPS_ERROR = -101;
	private static final int HTTPS_URL_ERROR = -102;
	private static final int HTTPS_OPTION_ERROR = -103;
	private static final int NOT_INITIALIZED_ERROR = -112;
	private static final int PKCS7_PARSE_ERROR = -131;
	private static final int PKCS7_BAD_SIGN_INDEX_ERROR = -132;
	private static final int PKCS7_BAD_SIGN_ERROR = -133;
	private static final int CERT_CHAIN_INDEX_ERROR = -134;
	private static final int SIGNER_CERT_NOT_FOUND = -135;
	public static final int SIGNER_CERT_PARSE_ERROR = -136;
	private static final int MESSAGE_DIGEST_ERROR = -121;
	private static final int PROFILE_LIST_EMPTY_ERROR = -141;
	private static final int PROFILE_NOT_FOUND_ERROR = -142;

	private final int code;

	public HLException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public HLException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * Copies code and message at construction, so later writes to the ErrorInfo's public fields do
	 * not change this exception.
	 */
	public HLException(ErrorInfo error) {
		super(error.message);
		this.code = error.code;
	}

	protected HLException(ErrorInfo error, Throwable cause) {
		super(error.message, cause);
		this.code = error.code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Mutable holder for a code and message as reported by the remote service, used to build this
	 * exception and its subclasses.
	 */
	public static class ErrorInfo {
		public int code;
		public String message;

		public ErrorInfo(int remoteErrorCode, String remoteErrorMessage) {
			this.code = remoteErrorCode;
			this.message = remoteErrorMessage;
		}
	}

}
