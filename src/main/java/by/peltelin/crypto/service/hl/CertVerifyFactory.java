/*
 * Builds certificate verifiers bound to the crypto service and picks their behaviour from an
 * algorithm name matched without regard to case.
 */
package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.core.CertVerifyCore;
import by.peltelin.crypto.service.hl.core.ServiceComponent;

public final class CertVerifyFactory extends ServiceComponent {
	public static final String MAIN_ALG = "std";
	public static final String NO_CRL_ALG = "no-crl";

	public static CertVerifyFactory getInstance(ServiceCrypto service) {
		return new CertVerifyFactory(service);
	}

	protected CertVerifyFactory(ServiceCrypto service) {
		super(service);
	}

	public CertVerify create(String algorithm) throws RemoteException, HLException {
		// A new verifier is made on every call before the name is checked; "no-crl" turns on trust
		// without CRL, and any other name, null included, throws OTHER_ERROR.
		CertVerifyCore vrf = new CertVerifyCore(getService());
		if (MAIN_ALG.equalsIgnoreCase(algorithm)) {
			return vrf;
		} else if (NO_CRL_ALG.equalsIgnoreCase(algorithm)) {
			vrf.trustWithoutCRL(true);
			return vrf;
		} else {
			throw new HLException(HLException.OTHER_ERROR, "Unsupported algorithm " + algorithm);
		}
	}
}
