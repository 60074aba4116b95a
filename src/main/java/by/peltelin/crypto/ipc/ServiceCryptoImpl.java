/*
 * Adapts a remote crypto service, reached through Android service binding, to the ServiceCrypto
 * interface. bindAndConnect hands this object to the connector as the ServiceConnection, so
 * onServiceConnected stores the binder proxy and tells the listener, and onServiceDisconnected
 * clears it and tells the listener again. The crypto, PKCS#7 and HTTPS methods forward to that
 * proxy with the caller's ctx value, most of them logging first. Methods that need a newer service
 * interface first call verifyVersionAcceptable, which fetches the service's version string once
 * and caches it in packed form. The forwarding methods need onServiceConnected to have run,
 * because until then the proxy field is null.
 */
package by.peltelin.crypto.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import by.peltelin.crypto.avpcm3.ICryptoServiceV3;

public final class ServiceCryptoImpl implements ServiceCrypto, ServiceConnection {
    final static String PACKAGE = "by.peltelin.android.avpcm3";
    final static String INTENT_ACTION = "by.peltelin.crypto.avpcm3.service";
    private static final String TAG = "ServiceCryptoImpl";

    private IpcServiceConnector serviceConnector;
    private CryptoServiceConnection listener;
    /**
     * Binder proxy set by onServiceConnected and cleared by onServiceDisconnected; every
     * forwarding method calls through it without a null check.
     */
    private ICryptoServiceV3 service;
    /**
     * Service version string, null until the first isVersionAcceptable call fetches it; a null
     * reply from the service is stored as an empty string.
     */
    private String interfaceVersion;
    /**
     * Packed form of interfaceVersion from ver2Int, meaningful only once interfaceVersion is
     * non-null.
     */
    private int interfaceVersionInt;

    /**
     * Binding does not start here; bindAndConnect has to be called afterwards.
     */
    ServiceCryptoImpl(Context context, CryptoServiceConnection listener) {
        this.serviceConnector = new IpcServiceConnector(context, TAG);
        this.listener = listener;
        // Leaving this null makes the first version check ask the service.
        this.interfaceVersion = null;
    }

    boolean bindAndConnect() {
        // The outcome of the binding arrives through the two ServiceConnection callbacks below.
        return this.serviceConnector.bindAndConnectToIpcService(this, 3);
    }

    @Override
    public void unbindService() {
        serviceConnector.unbindIpcService();
    }

    @Override
    public int getState() {
        return serviceConnector.getState();
    }

    @Override
    public boolean isServiceAvailable() {
        // Being bound is not enough: the proxy exists only after onServiceConnected has run.
        return isServiceBound() && this.service != null;
    }

    @Override
    public boolean isServiceBound() {
        return this.serviceConnector.isServiceBound();
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        // Wraps the raw binder in the interface type generated for ICryptoServiceV3, which all
        // forwarding methods call.
        this.service = ICryptoServiceV3.Stub.asInterface(service);
        // The listener may be null, in which case the connection is recorded without a
        // notification.
        if (listener != null)
            listener.onServiceConnected(this);
    }

    public void onServiceDisconnected(ComponentName className) {
        // Makes isServiceAvailable false again; the cached interfaceVersion is left as it is, so a
        // later reconnect reuses it.
        service = null;
        if (listener != null)
            listener.onServiceDisconnected(this);
    }

    @Override
    public int createHLContext() throws RemoteException {
        return service.createHLContext();
    }

    @Override
    public void releaseHLContext(int ctx) throws RemoteException {
        service.releaseHLContext(ctx);
    }

    @Override
    public boolean addCertToChain(int ctx, byte[] certificate) throws RemoteException {
        return service.addCertToChain(ctx, certificate);
    }

    @Override
    public boolean verifyCert(int ctx, byte[] certificate, String purpose) throws RemoteException {
        return service.verifyCert(ctx, certificate, purpose);
    }

    @Override
    public int getOperationResultCode(int ctx) throws RemoteException {
        return service.getOperationResultCode(ctx);
    }

    @Override
    public String getOperationResultMessage(int ctx) throws RemoteException {
        return service.getOperationResultMessage(ctx);
    }

    @Override
    public boolean initMessageDigest(int ctx, String mdName) throws RemoteException {
        Log.d(TAG, "initMessageDigest, ctx="+ctx+", mdName="+mdName);
        return service.initMessageDigest(ctx, mdName);
    }

    @Override
    public boolean updateMessageDigest(int ctx, byte[] data) throws RemoteException {
        // data must be non-null, since its length is read for the log before the remote call.
        Log.d(TAG, "updateMessageDigest, ctx="+ctx+", data.len="+data.length);
        return service.updateMessageDigest(ctx, data);
    }

    @Override
    public byte[] getMessageDigest(int ctx) throws RemoteException {
        Log.d(TAG, "getMessageDigest, ctx="+ctx);
        // The result is returned as received, null included; only the log line differs.
        byte[] data = service.getMessageDigest(ctx);
        if (data != null)
            Log.d(TAG, "getMessageDigest, digest.len="+data.length);
        else
            Log.d(TAG, "getMessageDigest, digest is null");
        return data;
    }

    @Override
    public boolean initPkcs7(int ctx, byte[] pkcs7Data) throws RemoteException {
        // Only ctx is logged, not the PKCS#7 bytes.
        Log.d(TAG, "initPkcs7, ctx="+ctx);
        return service.initPkcs7(ctx, pkcs7Data);
    }

    @Override
    public boolean isPkcs7Detached(int ctx) throws RemoteException {
        Log.d(TAG, "isPkcs7Detached, ctx="+ctx);
        return service.isPkcs7Detached(ctx);
    }

    @Override
    public int getPkcs7ContentType(int ctx) throws RemoteException {
        Log.d(TAG, "getPkcs7ContentType, ctx="+ctx);
        return service.getPkcs7ContentType(ctx);
    }

    @Override
    public byte[] getPkcs7Content(int ctx) throws RemoteException {
        Log.d(TAG, "getPkcs7Content, ctx="+ctx);
        return service.getPkcs7Content(ctx);
    }

    @Override
    public int getPkcs7SgnInfoCount(int ctx) throws RemoteException {
        Log.d(TAG, "getPkcs7SgnInfoCount, ctx="+ctx);
        return service.getPkcs7SgnInfoCount(ctx);
    }

    @Override
    public byte[] getPkcs7SgnInfoSubjKeyId(int ctx, int signerInfoNum) throws RemoteException {
        Log.d(TAG, "getPkcs7SgnInfoSubjKeyId, ctx="+ctx);
        return service.getPkcs7SgnInfoSubjKeyId(ctx, signerInfoNum);
    }

    @Override
    public byte[] getPkcs7SgnInfoIssuer(int ctx, int signerInfoNum) throws RemoteException {
        Log.d(TAG, "getPkcs7SgnInfoIssuer, ctx="+ctx);
        return service.getPkcs7SgnInfoIssuer(ctx, signerInfoNum);
    }

    @Override
    public byte[] getPkcs7SgnInfoSerialNumber(int ctx, int signerInfoNum) throws RemoteException {
        Log.d(TAG, "getPkcs7SgnInfoSerialNumber, ctx="+ctx);
        return service.getPkcs7SgnInfoSerialNumber(ctx, signerInfoNum);
    }

    @Override
    public byte[] getPkcs7SgnInfoCertificate(int ctx, int signerInfoNum) throws RemoteException {
        Log.d(TAG, "getPkcs7SgnInfoCertificate, ctx="+ctx);
        return service.getPkcs7SgnInfoCertificate(ctx, signerInfoNum);
    }

    @Override
    public byte[] getPkcs7SgnInfoIssuerCertificate(int ctx, int signerInfoNum) throws RemoteException {
        Log.d(TAG, "getPkcs7SgnInfoIssuerCertificate, ctx="+ctx);
        return service.getPkcs7SgnInfoIssuerCertificate(ctx, signerInfoNum);
    }

    @Override
    public boolean pkcs7Verify(int ctx, int signerInfoNum, byte[] detachedData, byte[] certificate) throws RemoteException {
        Log.d(TAG, "pkcs7Verify, ctx="+ctx);
        // A null or zero-length certificate selects the plain pkcs7Verify call; any other array,
        // even a single byte, goes to pkcs7VerifyOnCert together with detachedData.
        if ((certificate == null) || (certificate.length == 0)) {
            return service.pkcs7Verify(ctx, signerInfoNum, detachedData);
        } else {
            return service.pkcs7VerifyOnCert(ctx, signerInfoNum, detachedData, certificate);
        }
    }

    @Override
    public boolean initHttps(int ctx, String url) throws RemoteException {
        Log.d(TAG, "initHttps, ctx="+ctx+", url="+url);
        return service.initHttps(ctx, url);
    }

    @Override
    public boolean setHttpsOption(int ctx, String optionId, String optionValue) throws RemoteException {
        // Both the option id and its value are written to the log.
        Log.d(TAG, "setHttpsOption, ctx="+ctx+", optionId="+optionId+", optionValue="+optionValue);
        return service.setHttpsOption(ctx, optionId, optionValue);
    }

    @Override
    public boolean setHttpsStringParam(int ctx, String paramName, String paramValue) throws RemoteException {
        // Only the parameter name is logged; the value stays out of the log.
        Log.d(TAG, "setHttpsStringParam, ctx="+ctx+", paramName="+paramName);
        return service.setHttpsStringParam(ctx, paramName, paramValue);
    }

    @Override
    public boolean setHttpsFileParam(int ctx, String paramName, String fileName, String contentType, byte[] fileData) throws RemoteException {
        // The file bytes are passed through without being logged or checked.
        Log.d(TAG, "setHttpsFileParam, ctx="+ctx+", paramName="+paramName);
        return service.setHttpsFileParam(ctx, paramName, fileName, contentType, fileData);
    }

    @Override
    public String getHttps(int ctx) throws RemoteException {
        Log.d(TAG, "getHttps, ctx="+ctx);
        // Only the response length is logged, never its text.
        String response = service.getHttps(ctx);
        if (response != null)
            Log.d(TAG, "getHttps, response.len="+response.length());
        else
            Log.d(TAG, "getHttps, response is null");

        return response;
    }

    @Override
    public String postHttps(int ctx) throws RemoteException {
        Log.d(TAG, "postHttps, ctx="+ctx);
        // A null response is logged and returned to the caller unchanged.
        String response = service.postHttps(ctx);
        if (response != null)
            Log.d(TAG, "postHttps, response.len="+response.length());
        else
            Log.d(TAG, "postHttps, response is null");

        return response;
    }

    @Override
    public String getInterfaceVersionStr() throws RemoteException {
        Log.d(TAG, "getInterfaceVersionStr");
        // Not version-guarded, because the version check itself relies on this call.
        return service.getInterfaceVersionStr();
    }

    @Override
    public int getCertChainCount(int ctx) throws RemoteException, VerException {
        Log.d(TAG, "getCertChainCount, ctx=" + ctx);
        // Throws VerException before any remote call when the service reports a version below 2.5;
        // the first check of any kind also makes one remote call to fetch the version.
        verifyVersionAcceptable("2.5");
        return service.getCertChainCount(ctx);
    }

    @Override
    public byte[] getCertChainElem(int ctx, int index) throws RemoteException, VerException {
        Log.d(TAG, "getCertChainElem, ctx=" + ctx + ", index=" + index);
        verifyVersionAcceptable("2.5");
        return service.getCertChainElem(ctx, index);
    }

    @Override
    public boolean setRequestProperty(int ctx, String key, String value) throws RemoteException, VerException {
        Log.d(TAG, "setRequestProperty, ctx=" + ctx + ", key=" + key);
        verifyVersionAcceptable("2.6");
        return service.setRequestProperty(ctx, key, value);
    }

    @Override
    public boolean setHttpsOutputStreamData(int ctx, byte[] data) throws RemoteException, VerException {
        // data must be non-null, since its length is logged before the version check.
        Log.d(TAG, "setHttpsOutputStreamData, ctx=" + ctx+", data.len="+data.length);
        verifyVersionAcceptable("2.6");
        return service.setHttpsOutputStreamData(ctx, data);
    }

    @Override
    public byte[] performHttpsRequest(int ctx, String method) throws RemoteException, VerException {
        Log.d(TAG, "performHttpsRequest, ctx=" + ctx+", method="+method);
        verifyVersionAcceptable("2.6");
        return service.performHttpsRequest(ctx, method);
    }

    @Override
    public int getHttpsResultCode(int ctx) throws RemoteException, VerException {
        Log.d(TAG, "getHttpsResultCode, ctx=" + ctx);
        verifyVersionAcceptable("2.6");
        // The code is logged a second time once the service has returned it.
        int r = service.getHttpsResultCode(ctx);
        Log.d(TAG, "getHttpsResultCode, ctx=" + ctx+", code="+r);
        return r;
    }

    @Override
    public String getHttpsResultMessage(int ctx) throws RemoteException, VerException {
        Log.d(TAG, "getHttpsResultMessage, ctx=" + ctx);
        verifyVersionAcceptable("2.6");
        return service.getHttpsResultMessage(ctx);
    }

    @Override
    public String[] getHttpsResponseHeaders(int ctx) throws RemoteException, VerException {
        Log.d(TAG, "getHttpsResponseHeaders, ctx=" + ctx);
        verifyVersionAcceptable("2.6");
        // The header array is returned as received, without a copy.
        return service.getHttpsResponseHeaders(ctx);
    }

    @Override
    public boolean openProfile(int ctx, String profileList) throws RemoteException, VerException {
        Log.d(TAG, "openTrustProfile, ctx=" + ctx + ", profileList=" + profileList);
        verifyVersionAcceptable("2.7");
        // Forwards to the service's openTrustProfile, whose name differs from this method's.
        return service.openTrustProfile(ctx, profileList);
    }

    @Override
    public boolean closeProfile(int ctx) throws RemoteException, VerException {
        Log.d(TAG, "openTrustProfile, ctx=" + ctx);
        verifyVersionAcceptable("2.7");
        return service.closeTrustProfile(ctx);
    }

    @Override
    public boolean trustWithoutCRL(int ctx, boolean noCRLmode) throws RemoteException, VerException {
        Log.d(TAG, "trustWithoutCRL, ctx=" + ctx + ", noCRLmode=" + noCRLmode);
        verifyVersionAcceptable("2.7");
        // The mode flag is passed through unchanged; the service decides what it means.
        return service.trustWithoutCRL(ctx, noCRLmode);
    }

    @Override
    public boolean setHttpsStringParamPart(int ctx, String paramName, String paramValue) throws RemoteException, VerException {
        Log.d(TAG, "setHttpsStringParamPart, ctx=" + ctx);
        verifyVersionAcceptable("2.8");
        // This and the other calls guarded by 2.8 need a newer service than the 2.5 to 2.7 calls.
        return service.setHttpsStringParamPart(ctx, paramName, paramValue);
    }

    @Override
    public boolean setHttpsFileParamPart(int ctx, String paramName, String fileName, String contentType, byte[] fileData) throws RemoteException, VerException {
        Log.d(TAG, "setHttpsFileParamPart, ctx=" + ctx);
        verifyVersionAcceptable("2.8");
        return service.setHttpsFileParamPart(ctx, paramName, fileName, contentType, fileData);
    }

    @Override
    public boolean setHttpsOutputStreamDataPart(int ctx, byte[] data) throws RemoteException, VerException {
        Log.d(TAG, "setHttpsOutputStreamDataPart, ctx=" + ctx);
        verifyVersionAcceptable("2.8");
        return service.setHttpsOutputStreamDataPart(ctx, data);
    }

    @Override
    public String execStringHttps(int ctx, String method) throws RemoteException, VerException {
        Log.d(TAG, "execStringHttps, ctx=" + ctx);
        verifyVersionAcceptable("2.8");
        return service.execStringHttps(ctx, method);
    }

    @Override
    public byte[] execByteHttps(int ctx, String method) throws RemoteException, VerException {
        Log.d(TAG, "execByteHttps, ctx=" + ctx);
        verifyVersionAcceptable("2.8");
        return service.execByteHttps(ctx, method);
    }

    @Override
    public byte[] getNextByteResultPart(int ctx) throws RemoteException, VerException {
        Log.d(TAG, "getNextByteResultPart, ctx=" + ctx);
        verifyVersionAcceptable("2.8");
        // The value comes straight from the service, whatever it holds.
        return service.getNextByteResultPart(ctx);
    }

    @Override
    public String getNextStringResultPart(int ctx) throws RemoteException, VerException {
        Log.d(TAG, "getNextStringResultPart, ctx=" + ctx);
        verifyVersionAcceptable("2.8");
        return service.getNextStringResultPart(ctx);
    }

    @Override
    public boolean setSecurityLevel(int ctx, String levelName) throws RemoteException, VerException {
        Log.d(TAG, "setSecurityLevel, ctx=" + ctx + ", level=" + levelName);
        // The highest minimum version checked in this class.
        verifyVersionAcceptable("3.2");
        return service.setSecurityLevel(ctx, levelName);
    }

    @Override
    public boolean isVersionAcceptable(String minimumVersion) throws RemoteException {
        // The version is fetched lazily on the first check; if that remote call throws, the field
        // stays null and the next check tries again.
        if (interfaceVersion == null) {
            interfaceVersion = getInterfaceVersionStr();
            if (interfaceVersion == null)
                interfaceVersion = "";
            // Packed once here so later checks only pack the minimum.
            interfaceVersionInt = ver2Int(interfaceVersion);
        }

        // Compares packed numbers. For example, "3.2" gives 30200 and "2.8" gives 20800, so a 3.2
        // service passes a 2.8 check.
        return interfaceVersionInt >= ver2Int(minimumVersion);
    }

    @Override
    public void verifyVersionAcceptable(String minimumVersion) throws RemoteException, VerException {
        if (!isVersionAcceptable(minimumVersion)) {
            // The message uses the cached string, e.g. "Version 2.7 < version 2.8".
            throw new VerException("Version " + interfaceVersion + " < version " + minimumVersion);
        }
    }

    // Packs the first three dotted parts into two decimal digits each, e.g. "2.8" -> 20800
    private int ver2Int(String sVer) {
        // Null or empty input packs to 0, the lowest value.
        if ((sVer == null) || sVer.isEmpty())
            return 0;

        // The dot is escaped because split takes a regular expression.
        String[] s = sVer.split("\\.");
        int sum = 0;
        // A missing part counts as 0 and parts after the third are ignored, so "2.8.1" gives
        // 20801, below "3.2" = 30200. A part of 100 or more spills into the part before it.
        for (int i = 0; i < 3; i++) {
            // Shifting before each add keeps three two-digit slots; for "2.8": 0 then 2, 200 then
            // 208, and finally 20800.
            sum = sum * 100;
            // Integer.parseInt throws NumberFormatException for a part such as "2a" or the empty
            // part from "2..8", and nothing here catches it.
            if (i < s.length)
                sum = sum + Integer.parseInt(s[i]);
        }
        // Three parts always give three slots, so equal versions written as "3.2" and "3.2.0" both
        // give 30200.
        return sum;
    }
}
