/*
 * Creates PKCS#7 handlers on the crypto service from DER input given as bytes or as a stream, and
 * accepts only the format name "der" in any letter case.
 */
package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.core.Pkcs7Object;
import by.peltelin.crypto.service.hl.core.ServiceComponent;

import java.io.IOException;
import java.io.InputStream;

public final class Pkcs7HandlerFactory extends ServiceComponent {
	public static final String DER_FORMAT = "der";

	public static Pkcs7HandlerFactory getInstance(ServiceCrypto service) {
		return new Pkcs7HandlerFactory(service);
	}

	protected Pkcs7HandlerFactory(ServiceCrypto service) {
		super(service);
	}

	/**
	 * An instance method sharing its name with the static factory getter; it behaves exactly like
	 * create with a stream.
	 */
	public Pkcs7Handler getInstance(String format, InputStream inputStream) throws RemoteException, IOException, Pkcs7Exception {
		// Null or any other format name fails the case-insensitive match and throws OTHER_ERROR
		// before the stream is touched.
		if (DER_FORMAT.equalsIgnoreCase(format)) {
			return new Pkcs7Object(getService(), inputStream);
		} else {
			throw new Pkcs7Exception(HLException.OTHER_ERROR, "Unsupported format " + format);
		}
	}

	/**
	 * Same format check as the stream variants; the bytes are handed to Pkcs7Object, which does
	 * the parsing.
	 */
	public Pkcs7Handler create(String format, byte[] signedData) throws RemoteException, IOException, Pkcs7Exception {
		if (DER_FORMAT.equalsIgnoreCase(format)) {
			return new Pkcs7Object(getService(), signedData);
		} else {
			throw new Pkcs7Exception(HLException.OTHER_ERROR, "Unsupported format " + format);
		}
	}

	public Pkcs7Handler create(String format, InputStream inputStream) throws RemoteException, IOException, Pkcs7Exception {
		if (DER_FORMAT.equalsIgnoreCase(format)) {
			return new Pkcs7Object(getService(), inputStream);
		} else {
			throw new Pkcs7Exception(HLException.OTHER_ERROR, "Unsupported format " + format);
		}
	}

}
