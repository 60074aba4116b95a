package by.peltelin.crypto.avpcm3;

/**
 * The crypto service app's interface. Every call but getInterfaceVersionStr works on a context
 * handle from createHLContext, which keeps the result code and message of its last operation.
 */
interface ICryptoServiceV3 {
    int createHLContext();
    void releaseHLContext(int ctx);
    int getOperationResultCode(int ctx);
    String getOperationResultMessage(int ctx);
    String getInterfaceVersionStr();

    boolean initMessageDigest(int ctx, String mdName);
    boolean updateMessageDigest(int ctx, in byte[] data);
    byte[] getMessageDigest(int ctx);

    boolean initPkcs7(int ctx, in byte[] pkcs7Data);
    boolean isPkcs7Detached(int ctx);
    int getPkcs7ContentType(int ctx);
    byte[] getPkcs7Content(int ctx);
    int getPkcs7SgnInfoCount(int ctx);
    byte[] getPkcs7SgnInfoSubjKeyId(int ctx, int signerInfoNum);
    byte[] getPkcs7SgnInfoIssuer(int ctx, int signerInfoNum);
    byte[] getPkcs7SgnInfoSerialNumber(int ctx, int signerInfoNum);
    byte[] getPkcs7SgnInfoCertificate(int ctx, int signerInfoNum);
    byte[] getPkcs7SgnInfoIssuerCertificate(int ctx, int signerInfoNum);
    boolean pkcs7Verify(int ctx, int signerInfoNum, in byte[] detachedData);
    boolean pkcs7VerifyOnCert(int ctx, int signerInfoNum, in byte[] detachedData, in byte[] certificate);

    boolean addCertToChain(int ctx, in byte[] certificate);
    boolean verifyCert(int ctx, in byte[] certificate, String purpose);
    int getCertChainCount(int ctx);
    byte[] getCertChainElem(int ctx, int index);
    boolean openTrustProfile(int ctx, String profileList);
    boolean closeTrustProfile(int ctx);
    boolean trustWithoutCRL(int ctx, boolean noCRLmode);

    boolean initHttps(int ctx, String url);
    boolean setHttpsOption(int ctx, String optionId, String optionValue);
    boolean setSecurityLevel(int ctx, String levelName);
    boolean setRequestProperty(int ctx, String key, String value);
    boolean setHttpsStringParam(int ctx, String paramName, String paramValue);
    boolean setHttpsFileParam(int ctx, String paramName, String fileName, String contentType, in byte[] fileData);
    boolean setHttpsOutputStreamData(int ctx, in byte[] data);
    boolean setHttpsStringParamPart(int ctx, String paramName, String paramValue);
    boolean setHttpsFileParamPart(int ctx, String paramName, String fileName, String contentType, in byte[] fileData);
    boolean setHttpsOutputStreamDataPart(int ctx, in byte[] data);
    String getHttps(int ctx);
    String postHttps(int ctx);
    byte[] performHttpsRequest(int ctx, String method);
    String execStringHttps(int ctx, String method);
    byte[] execByteHttps(int ctx, String method);
    String getNextStringResultPart(int ctx);
    byte[] getNextByteResultPart(int ctx);
    int getHttpsResultCode(int ctx);
    String getHttpsResultMessage(int ctx);
    String[] getHttpsResponseHeaders(int ctx);
}
