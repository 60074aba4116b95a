/*
 * Performs HTTPS requests through the remote crypto service, holding one HL context from
 * construction until close. Setup calls (options, form parameters, headers, body) send data to
 * that context, splitting long strings and byte arrays into fixed-size parts. The execute methods
 * fetch the first response part, then keep fetching parts until an empty one arrives, and rebuild
 * the server's certificate path and trust anchor from the chain the service reports. A
 * VerException, meaning the service lacks a call, is turned into HttpsException BAD_VERSION_ERROR
 * or into VersionException. close releases the context once, and finalize calls it if the context
 * is still held.
 */
package by.peltelin.crypto.service.hl.core;

import android.os.RemoteException;
import android.util.Log;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.ipc.VerException;
import by.peltelin.crypto.service.hl.HLException;
import by.peltelin.crypto.service.hl.HttpsException;
import by.peltelin.crypto.service.hl.HttpsSecurityLevel;
import by.peltelin.crypto.service.hl.TrustProfiledConnector;
import by.peltelin.crypto.service.hl.VersionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final public class HttpsEngine extends ServiceComponent implements HttpsExtPerformer, TrustProfiledConnector{

    /**
     * Option keys passed to setHttpsOption, each with its value converted to a string.
     */
    private static final String HTTPS_OPT_CONNECT_TIMEOUT = "timeout.connect";
    private static final String HTTPS_OPT_READ_TIMEOUT = "timeout.read";
    private static final String HTTPS_OPT_FORM_URL_ENCODED = "form.url_encoded";

    public static final String HTTPS_OPT_AUTH_BEARER = "authorization.bearer";

    private static final String TAG = "HttpsEngine";

    /**
     * Strings go to the service in parts of at most 16384 characters, and byte arrays in parts of
     * at most 32768 bytes.
     */
    private static final int STRING_PART_SIZE = 16384;
    private static final int BYTE_PART_SIZE = STRING_PART_SIZE * 2;
    /**
     * Path and anchor describe the last request that finished. They are cleared when a new request
     * starts or when headers or the body change.
     */
    private CertPath certPath = null;
    private TrustAnchor trustAnchor = null;
    /**
     * -1 until set. The shown methods only store and return it; none of them send it to the
     * service.
     */
    private long fixedContentLength = -1;

    /**
     * 0 means no context is held; close and finalize use it as their guard.
     */
    private int ctx = 0;

    public HttpsEngine(ServiceCrypto service, String url) throws RemoteException, HttpsException
    {
        super(service);
        ctx = getService().createHLContext();
        if(!getService().initHttps(ctx, url)) {
            // The error is read before the context is released, as the caller gets no engine.
            HttpsException e = new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
            // The context was already created, so it is released before the exception leaves the
            // constructor and no engine object reaches the caller.
            close();
            throw e;
        }

    }

    public HttpsEngine(ServiceCrypto service, String url, String profileList)
            throws RemoteException, HLException {
        super(service);
        ctx = getService().createHLContext();
        if(!getService().initHttps(ctx, url)) {
            HttpsException e = new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
            close();
            throw e;
        }
        try {
            // If opening the profile throws HLException, the context is released before rethrowing
            // so it is not leaked.
            openTrustProfile(profileList);
        }
        catch(HLException e) {
            close();
            throw e;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void openTrustProfile(String profileList) throws HLException, RemoteException
    {
        try {
            // Opens the profile on the engine's context, so it applies to every later request on
            // this engine.
            boolean rv = getService().openProfile(ctx, profileList);
            if(!rv) {
                throw new HLException(RemoteUtils.getRemoteError(getService(), ctx));
            }
        }
        catch(VerException ve) {
            // VerException means the service lacks this call. It surfaces here as
            // VersionException, while the HTTP methods map it to HttpsException BAD_VERSION_ERROR.
            throw new VersionException(ve);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void closeTrustProfile() throws HLException, RemoteException
    {
        try {
            boolean rv = getService().closeProfile(ctx);
            if(!rv) {
                throw new HLException(RemoteUtils.getRemoteError(getService(), ctx));
            }
        }
        catch(VerException ve) {
            throw new VersionException(ve);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setSecurityLevel(HttpsSecurityLevel securityLevel) throws HLException, RemoteException
    {
        try {
            // The security level is sent by its toString name.
            boolean rv = getService().setSecurityLevel(ctx, securityLevel.toString());
            if(!rv) {
                throw new HLException(RemoteUtils.getRemoteError(getService(), ctx));
            }
        }
        catch(VerException ve) {
            throw new VersionException(ve);
        }
    }

    @Override
    public void setConnectTimeout(int seconds) throws RemoteException, HttpsException
    {
        // Seconds are sent as a decimal string, for example 30 becomes "30".
        if(!getService().setHttpsOption(ctx, HTTPS_OPT_CONNECT_TIMEOUT, Integer.toString(seconds))) {
            throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
        }
    }

    @Override
    public void setReadTimeout(int seconds) throws RemoteException, HttpsException
    {
        if(!getService().setHttpsOption(ctx, HTTPS_OPT_READ_TIMEOUT, Integer.toString(seconds))) {
            throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
        }
    }

    @Override
    public void setFormUrlEncoded(boolean value) throws RemoteException
    {
        // ignore result in this method
        getService().setHttpsOption(ctx, HTTPS_OPT_FORM_URL_ENCODED, Boolean.toString(value));
    }

    @Override
    public void setAuthBearer(String value) throws RemoteException, HttpsException
    {
        // The value is sent unchanged; a false return is reported with the context's error text.
        if(!getService().setHttpsOption(ctx, HTTPS_OPT_AUTH_BEARER, value)) {
            throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
        }
    }

    @Override
    public void setFormStringParameter(String paramName, String paramValue)
            throws RemoteException, HttpsException
    {
        try {
            // An empty string sends no part. A 40000-character value is sent as parts of 16384,
            // 16384 and 7232 characters, all under the same parameter name.
            for(int i = 0; i < paramValue.length();) {
                // Clamps the last part to the end of the string so substring never runs past it.
                int end = (i + STRING_PART_SIZE <= paramValue.length()) ? (i + STRING_PART_SIZE) : paramValue.length();
                String part = paramValue.substring(i, end);
                if(!getService().setHttpsStringParamPart(ctx, paramName, part)) {
                    throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
                }
                i = end;
            }
        }
        catch(VerException ve) {
            Log.i(TAG, "Method not supported by crypto service", ve);
            // BAD_VERSION_ERROR is the code used throughout for calls the service version does not
            // support.
            throw new HttpsException(HLException.BAD_VERSION_ERROR,
                    VersionException.METHOD_NOT_SUPPORTED_BY_CRYPTO_SERVICE);
        }
    }

    @Override
    public void setFormFileParameter(
            String paramName, String fileName, String contentType, byte[] paramValue)
            throws RemoteException, HttpsException
    {
        try {
            // An empty array sends no part. A 70000-byte value goes as 32768, 32768 and 4464
            // bytes, each part repeating the parameter name, file name and content type.
            for(int i = 0; i < paramValue.length;) {
                int end = (i + BYTE_PART_SIZE <= paramValue.length) ? (i + BYTE_PART_SIZE) : paramValue.length;
                // Each part is a fresh copy of that slice of the input array.
                byte[] part = Arrays.copyOfRange(paramValue, i, end);
                if(!getService().setHttpsFileParamPart(ctx, paramName, fileName, contentType, part)) {
                    throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
                }
                i = end;
            }
        }
        catch(VerException ve) {
            Log.i(TAG, "Method not supported by crypto service", ve);
            throw new HttpsException(HLException.BAD_VERSION_ERROR,
                    VersionException.METHOD_NOT_SUPPORTED_BY_CRYPTO_SERVICE);
        }
    }

    @Override
    public String get() throws RemoteException, HttpsException {
        try {
            // Cleared before executing so that a failed request leaves no path from an earlier
            // one.
            clearCertPath();
            String response = getService().execStringHttps(ctx, "GET");
            if(response == null) {
                throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
            }
            StringBuilder out = new StringBuilder();
            out.append(response);
            // An empty part ends the loop. For parts "ab", "cd", "" the result is "abcd". If the
            // first part is already empty, no further part is requested.
            while(!response.isEmpty()) {
                response = getService().getNextStringResultPart(ctx);
                if(response == null) {
                    throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
                }
                out.append(response);
            }
            // Runs only after the full response has been read, so the chain is taken once the
            // service has finished the request.
            setupCertPath();
            return out.toString();
        }
        catch(VerException ve) {
            Log.i(TAG, "Method not supported by crypto service", ve);
            throw new HttpsException(HLException.BAD_VERSION_ERROR,
                    VersionException.METHOD_NOT_SUPPORTED_BY_CRYPTO_SERVICE);
        }
    }

    @Override
    public String post() throws RemoteException, HttpsException
    {
        try {
            clearCertPath();
            // Same flow as get, but with the POST method.
            String response = getService().execStringHttps(ctx, "POST");
            if (response == null) {
                throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
            }
            StringBuilder out = new StringBuilder();
            out.append(response);
            while (!response.isEmpty()) {
                response = getService().getNextStringResultPart(ctx);
                if (response == null) {
                    throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
                }
                out.append(response);
            }
            setupCertPath();
            return out.toString();
        }
        catch(VerException ve) {
            Log.i(TAG, "Method not supported by crypto service", ve);
            throw new HttpsException(HLException.BAD_VERSION_ERROR,
                    VersionException.METHOD_NOT_SUPPORTED_BY_CRYPTO_SERVICE);
        }
    }

    /**
     * Rebuilds the anchor and path from the service's chain, with the anchor last. For num = 3,
     * element 2 is the anchor and elements 0 and 1 form the path. A service without chain calls
     * leaves both null, and an unparsable certificate is reported as HttpsException OTHER_ERROR.
     */
    private void setupCertPath() throws HttpsException, RemoteException {
        // Clears first so an earlier request's path and anchor never remain.
        clearCertPath();

        try{
            int num = getService().getCertChainCount(ctx);
            // A count of 0 leaves both path and anchor null.
            if(num > 0) {
                CertificateFactory sf = CertificateFactory.getInstance("X509");
                byte[] certBytes = getService().getCertChainElem(ctx, num - 1);

                InputStream in = new ByteArrayInputStream(certBytes);
                trustAnchor = new TrustAnchor((X509Certificate) sf.generateCertificate(in), null);

                List<Certificate> certList = new ArrayList<>();
                for(int i = 0; i < num - 1; i++){
                    certBytes = getService().getCertChainElem(ctx, i);
                    in = new ByteArrayInputStream(certBytes);
                    certList.add(sf.generateCertificate(in));
                }
                certPath = sf.generateCertPath(certList);
            }
        } catch (VerException e){
            Log.i(TAG,"setupCertPath, CertPath not supported by crypto service", e);
        } catch (CertificateException e) {
            throw new HttpsException(HLException.OTHER_ERROR, e.getMessage(), e);
        }
    }

    @Override
    public TrustAnchor getTrustAnchor() {
        return trustAnchor;
    }

    @Override
    public CertPath getCertPath() {
        return certPath;
    }

    private void clearCertPath() {
        certPath = null;
        trustAnchor = null;
    }

    @Override
    public void setRequestProperty(String key, String value) throws RemoteException, HttpsException {
        // Changing the request invalidates the path and anchor from any previous request.
        clearCertPath();

        try {
            if(!getService().setRequestProperty(ctx, key, value)) {
                throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
            }
        }
        catch(VerException ve) {
            Log.i(TAG, "Method not supported by crypto service", ve);
            throw new HttpsException(HLException.BAD_VERSION_ERROR,
                    VersionException.METHOD_NOT_SUPPORTED_BY_CRYPTO_SERVICE);
        }
    }

    @Override
    public void setHttpsOutputStreamData(byte[] data) throws RemoteException, HttpsException
    {
        // Setting a new body also drops the previous request's path and anchor.
        clearCertPath();

        try {
            for(int i = 0; i < data.length;) {
                // Same split as the form file parameter: a 32768-byte maximum per part, and
                // nothing is sent for an empty array.
                int end = (i + BYTE_PART_SIZE <= data.length) ? (i + BYTE_PART_SIZE) : data.length;
                byte[] part = Arrays.copyOfRange(data, i, end);
                if(!getService().setHttpsOutputStreamDataPart(ctx, part)) {
                    throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
                }
                i = end;
            }
        }
        catch(VerException ve) {
            Log.i(TAG, "Method not supported by crypto service", ve);
            throw new HttpsException(HLException.BAD_VERSION_ERROR,
                    VersionException.METHOD_NOT_SUPPORTED_BY_CRYPTO_SERVICE);
        }
    }

    @Override
    public byte[] performHttpsRequest(String method) throws RemoteException, HttpsException {
        try {
            clearCertPath();
            // The method name is passed through as given, unlike get and post, which fix it to
            // "GET" or "POST".
            byte[] response = getService().execByteHttps(ctx, method);
            if(response == null) {
                throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(response);
            // An empty array ends the loop, in the same way as an empty string in get.
            while(response.length != 0) {
                response = getService().getNextByteResultPart(ctx);
                if(response == null) {
                    throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
                }
                out.write(response);
            }
            setupCertPath();
            return out.toByteArray();
        }
        catch(VerException ve) {
            Log.i(TAG, "Method not supported by crypto service", ve);
            throw new HttpsException(HLException.BAD_VERSION_ERROR,
                    VersionException.METHOD_NOT_SUPPORTED_BY_CRYPTO_SERVICE);
        }
        catch(IOException ioe) {
            // The write calls declare IOException through OutputStream; it is reported as
            // OTHER_ERROR.
            Log.i(TAG, "IOError", ioe);
            throw new HttpsException(HLException.OTHER_ERROR, "IOError");
        }
    }

    @Override
    public int getHttpsResultCode() throws RemoteException, HttpsException {
        try {
            int response = getService().getHttpsResultCode(ctx);
            // -1 is the service's failure value, so the error text is read from the context
            // instead.
            if(response == -1) {
                throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
            }
            return response;
        }
        catch(VerException ve) {
            Log.i(TAG, "Method not supported by crypto service", ve);
            throw new HttpsException(HLException.BAD_VERSION_ERROR,
                    VersionException.METHOD_NOT_SUPPORTED_BY_CRYPTO_SERVICE);
        }
    }

    @Override
    public String getHttpsResultMessage() throws RemoteException, HttpsException {
        try {
            String response = getService().getHttpsResultMessage(ctx);
            if(response == null) {
                throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
            }
            return response;
        }
        catch(VerException ve) {
            Log.i(TAG, "Method not supported by crypto service", ve);
            throw new HttpsException(HLException.BAD_VERSION_ERROR,
                    VersionException.METHOD_NOT_SUPPORTED_BY_CRYPTO_SERVICE);
        }
    }

    @Override
    public String[] getHttpsResponseHeaders() throws RemoteException, HttpsException {
        try {
            String[] responseHeaders = getService().getHttpsResponseHeaders(ctx);
            // Null from the service signals failure rather than an empty header list.
            if(responseHeaders == null) {
                throw new HttpsException(RemoteUtils.getRemoteError(getService(), ctx));
            }
            return responseHeaders;
        }
        catch(VerException ve) {
            Log.i(TAG, "Method not supported by crypto service", ve);
            throw new HttpsException(HLException.BAD_VERSION_ERROR,
                    VersionException.METHOD_NOT_SUPPORTED_BY_CRYPTO_SERVICE);
        }
    }

    @Override
    public long getFixedContentLength() {
        return fixedContentLength;
    }

    @Override
    public void setFixedContentLength(long fixedContentLength) {
        this.fixedContentLength = fixedContentLength;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws RemoteException {
        // ctx is reset only after a successful release. A RemoteException is swallowed and leaves
        // ctx nonzero, so a later close or finalize tries again.
        if(ctx != 0) {
            try {
                getService().releaseHLContext(ctx);
                ctx = 0;
            }
            catch(RemoteException re) { }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() {
        // Calls close only while a context is still held, and discards any RemoteException.
        if(ctx != 0) {
            try {
                close();
            } catch(RemoteException re) { }
        }
    }
}
