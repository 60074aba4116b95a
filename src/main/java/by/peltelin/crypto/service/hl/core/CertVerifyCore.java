/*
 * Verifies X.509 certificates through the remote crypto service, with the work done on an integer
 * HL context handle. Each verify call first applies the stored trust profile and the no-CRL flag
 * to the context. It then has the service verify the DER-encoded certificate and reads the result
 * message and code from the same context. On success it rebuilds a CertPath and TrustAnchor from
 * the chain elements the service reports. openTrustProfile, closeTrustProfile and trustWithoutCRL
 * only set fields, so they affect later verify calls. Apart from rejected null input, the caught
 * service, version and certificate exceptions come back as CertVerifyRes results rather than being
 * thrown.
 */
package by.peltelin.crypto.service.hl.core;

import android.os.RemoteException;
import android.util.Log;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.ipc.VerException;
import by.peltelin.crypto.service.hl.CertVerify;
import by.peltelin.crypto.service.hl.CertVerifyResult;
import by.peltelin.crypto.service.hl.HLException;
import by.peltelin.crypto.service.hl.Pkcs7Handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

final public class CertVerifyCore extends ServiceComponent implements CertVerify {

    private static final String TAG = "CertVerify";
    /**
     * When true, each verify asks the service to trust without a CRL on its context. When false,
     * no call is made at all, so the context keeps whatever setting it already has.
     */
    private boolean  ignoreCRL = false;
    /**
     * Null means no profile is opened on the context before verifying.
     */
    private String profileList;

    public CertVerifyCore(ServiceCrypto service) {
        super(service);
        profileList = null;
    }

    public CertVerifyCore(ServiceCrypto service, String profileList) {
        super(service);
        this.profileList = profileList;
    }

    /** {@inheritDoc} */
    @Override
    public void openTrustProfile(String profileList) {
        this.profileList = profileList;
    }

    /** {@inheritDoc} */
    @Override
    public void closeTrustProfile() {
        // Only clears the field and sends nothing to the service, so the next verify call simply
        // skips openProfile.
        profileList = null;
    }

    /** {@inheritDoc} */
    @Override
    public void trustWithoutCRL(boolean ignoreCRL) throws HLException, RemoteException {
        // Stored only; it takes effect at the next verify call.
        this.ignoreCRL = ignoreCRL;
    }

    /** {@inheritDoc} */
    @Override
    public CertVerifyResult verify(X509Certificate cert, Pkcs7Handler pkcs7) {
        if(cert == null) {
            throw new IllegalArgumentException(
                    "X509Certificate certificate cannot be null.");
        }
        try {
            boolean freeCtx;
            int ctx;
            // A Pkcs7Handler supplies its own context, which this method must not release.
            // Otherwise a fresh context is created here and released in the finally block below.
            if(pkcs7 != null) {
                ctx = ((Pkcs7Object)pkcs7).getCtx();
                freeCtx = false;
            } else {
                ctx = getService().createHLContext();
                freeCtx = true;
            }
            try {
                // The profile and CRL setting are applied to whichever context is in use,
                // including one taken from pkcs7.
                if(profileList != null) {
                    boolean rv = getService().openProfile(ctx, profileList);
                    if(!rv) {
                        // The error text is read from the context before it is released. This
                        // HLException is caught at the outer catch and returned as an OTHER_ERROR
                        // result.
                        throw new HLException(RemoteUtils.getRemoteError(getService(), ctx));
                    }
                }

                if(ignoreCRL) {
                    boolean rv = getService().trustWithoutCRL(ctx, true);
                    if(!rv) {
                        throw new HLException(RemoteUtils.getRemoteError(getService(), ctx));
                    }
                }

                // No host is passed here, whereas the chain overload passes the caller's host.
                boolean res = getService().verifyCert(ctx, cert.getEncoded(), null);
                // Message and code must be read before the finally block releases a context this
                // method created.
                String msg = getService().getOperationResultMessage(ctx);
                int code = getService().getOperationResultCode(ctx);

                List<X509Certificate> chain = new ArrayList<X509Certificate>();
                // A failed verification reported with code 0 is mapped to OTHER_ERROR, because
                // code 0 means a valid certificate in CertVerifyRes.
                if(!res) {
                    if(code == 0) {
                        return new CertVerifyRes(HLException.OTHER_ERROR, msg);
                    }
                    return new CertVerifyRes(code,msg);
                }
                // Both stay null when the service reports no chain elements or does not support
                // the chain calls.
                CertPath certPath = null;
                TrustAnchor trustAnchor = null;
                try{
                    int num = getService().getCertChainCount(ctx);
                    if(num > 0) {
                        CertificateFactory sf = CertificateFactory.getInstance("X509");
                        // The last chain element becomes the anchor and the elements before it
                        // form the path. For num = 1 the anchor is element 0 and the path is
                        // empty.
                        trustAnchor = new TrustAnchor(generateCertificate(sf, ctx, num - 1), null);

                        List<Certificate> certList = new ArrayList<>();
                        for(int i = 0; i < num - 1; i++){
                            certList.add(generateCertificate(sf, ctx, i));
                        }
                        certPath = sf.generateCertPath(certList);
                    }
                } catch (VerException e){
                    Log.i(TAG,"verify, CertPath not supported by crypto service", e);
                }

                return new CertVerifyRes(code, msg, certPath, trustAnchor);

            } finally{
                if(freeCtx) {
                    getService().releaseHLContext(ctx);
                }
            }

        } catch(HLException | VerException | RemoteException | CertificateException e) {
            // Any service, version or parsing failure becomes code OTHER_ERROR with the exception's
            // message instead of being thrown.
            return new CertVerifyRes(HLException.OTHER_ERROR, e.getMessage());
        }
    }

    @Override
    public CertVerifyResult verify(X509Certificate[] chain, String host){
        // The array must have at least one element, because chain[0] is the certificate being
        // verified.
        if(chain == null || chain.length == 0) {
            throw new IllegalArgumentException(
                    "Certificate chain cannot be null.");
        }
        X509Certificate cert = chain[0];
        try {
            // This overload always uses its own fresh context, which the finally block releases.
            int ctx = getService().createHLContext();
            try {
                if(profileList != null) {
                    boolean rv = getService().openProfile(ctx, profileList);
                    if(!rv)	{
                        throw new HLException(RemoteUtils.getRemoteError(getService(), ctx));
                    }
                }
                if(ignoreCRL) {
                    boolean rv = getService().trustWithoutCRL(ctx, true);
                    if(!rv)	{
                        throw new HLException(RemoteUtils.getRemoteError(getService(), ctx));
                    }
                }
                // Elements from index 1 onward are handed to the service as extra chain
                // certificates before verifyCert is called with chain[0].
                for(int i = 1; i < chain.length; i++) {
                    getService().addCertToChain(ctx, chain[i].getEncoded());
                }
                // The caller's host is passed to the service together with the certificate.
                boolean res = getService().verifyCert(ctx, cert.getEncoded(), host);
                String msg = getService().getOperationResultMessage(ctx);
                int code = getService().getOperationResultCode(ctx);
                if(!res)	{
                    if(code == 0) {
                        return new CertVerifyRes(HLException.OTHER_ERROR,msg);
                    }
                    return new CertVerifyRes(code,msg);
                }

                CertPath certPath = null;
                TrustAnchor trustAnchor = null;
                try{
                    int num = getService().getCertChainCount(ctx);
                    if(num > 0) {
                        CertificateFactory sf = CertificateFactory.getInstance("X509");
                        trustAnchor = new TrustAnchor(generateCertificate(sf, ctx, num - 1), null);

                        List<Certificate> certList = new ArrayList<>();
                        for(int i = 0; i < num - 1; i++){
                            certList.add(generateCertificate(sf, ctx, i));
                        }
                        certPath = sf.generateCertPath(certList);
                    }
                } catch (VerException e){
                    Log.i(TAG,"verify, CertPath not supported by crypto service", e);
                }
                return new CertVerifyRes(code, msg, certPath, trustAnchor);
            }
            finally {
                getService().releaseHLContext(ctx);
            }
        }
        catch(HLException | VerException | RemoteException | CertificateException e) {
            return new CertVerifyRes(HLException.OTHER_ERROR, e.getMessage());
        }
    }

    /**
     * Fetches chain element idx as bytes from the service and parses it. A parse failure
     * propagates to verify's catch and becomes an OTHER_ERROR result.
     */
    private X509Certificate generateCertificate(CertificateFactory sf, int ctx, int idx)throws CertificateException, VerException, RemoteException {
        byte[] certBytes = getService().getCertChainElem(ctx, idx);
        InputStream in = new ByteArrayInputStream(certBytes);
        return (X509Certificate) sf.generateCertificate(in);
    }

    /** {@inheritDoc} */
    @Override
    public CertVerifyResult verify(X509Certificate cert) {
        // A null pkcs7 makes the two-argument verify create and release its own context.
        return verify(cert, null);
    }
}
