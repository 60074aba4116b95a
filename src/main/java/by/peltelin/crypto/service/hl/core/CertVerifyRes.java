/*
 * Holds the outcome of one certificate verification: the service's result code and message and,
 * for successful verifications, the certificate path and trust anchor. Its constructors are
 * package-private, and no setters exist, so values are fixed once built.
 */
package by.peltelin.crypto.service.hl.core;

import by.peltelin.crypto.service.hl.CertVerifyResult;

import java.security.cert.CertPath;
import java.security.cert.TrustAnchor;

final public class CertVerifyRes implements CertVerifyResult
{

    private static final int AVCVR_BASE = 0;
    /**
     * The single valid code that isCertValid compares against.
     */
    public static final int AVCVR_CERT_VALID      = AVCVR_BASE +  0; // Valid certificate.

    private int resultCode;
    private String message;
    /**
     * Stays null unless the four-argument constructor supplies a path.
     */
    private CertPath certPath = null;
    private TrustAnchor trustAnchor = null;

    CertVerifyRes(int resultCode, String message, CertPath chain, TrustAnchor trustAnchor){
        this.resultCode = resultCode;
        this.message = message;
        this.certPath = chain;
        this.trustAnchor = trustAnchor;
    }

    /**
     * Used for failures, so path and anchor are always null here.
     */
    CertVerifyRes(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
        this.certPath = null;
        this.trustAnchor = null;
    }

    /** {@inheritDoc} */
    @Override
    public int getResultCode() {
        return resultCode;
    }

    /** {@inheritDoc} */
    @Override
    public String getResultMsg() {
        return message;
    }

    /** {@inheritDoc} */
    @Override
    public TrustAnchor getTrustAnchor() {
        return trustAnchor;
    }

    /** {@inheritDoc} */
    @Override
    public CertPath getCertPath() {
        return certPath;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCertValid() {
        // Only code 0 counts as valid. Callers therefore map failures reported as 0 to
        // HLException.OTHER_ERROR.
        return getResultCode() == AVCVR_CERT_VALID;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "CertVerifyResult{" +
                "resultCode=" + resultCode +
                ", message='" + message + '\'' +
                ", trustAnchor=" + trustAnchor +
                ", certPath=" + certPath +
                '}';
    }
}
