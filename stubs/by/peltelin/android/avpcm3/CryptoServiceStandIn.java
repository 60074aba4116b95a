/*
 * Stand-in for the crypto service app (package by.peltelin.android.avpcm3): the service side of
 * ICryptoServiceV3, doing the work with served packages: the JDK's MessageDigest and PKIX, Bouncy
 * Castle's CMS for PKCS#7 and OkHttp for HTTPS (never a java.net.URL https connection, since the
 * project's own https handler may be registered in the same JVM). A run or test registers it as the
 * binder for the service's bind intent.
 *
 * No served package implements the Belt and BHF digests (STB 34.101.31): those two names are given
 * a plain stand-in digest, SHA-256 and SHA3-256, not the real algorithms.
 */
package by.peltelin.android.avpcm3;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import by.peltelin.crypto.avpcm3.ICryptoServiceV3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.robolectric.Shadows;

public class CryptoServiceStandIn extends ICryptoServiceV3.Stub {

    /** A named trust profile: the CA certificates it trusts and the CRLs it holds. */
    public static final class TrustProfile {
        final String name;
        final List<X509Certificate> certificates;
        final List<X509CRL> crls;

        public TrustProfile(String name, List<X509Certificate> certificates, List<X509CRL> crls) {
            this.name = name;
            this.certificates = certificates;
            this.crls = crls;
        }
    }

    private static final int OK = 0;
    private static final int FAILED = 1;
    private static final int STRING_PART_SIZE = 16384;
    private static final int BYTE_PART_SIZE = 32768;
    private static final List<String> DIGESTS = Arrays.asList("SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512");
    private static final List<String> LEVELS = Arrays.asList("NONE", "MIN", "MID", "MAX");
    /** Content type codes, in the order of ICryptoServiceV3's numbering from 1. */
    private static final List<ASN1ObjectIdentifier> CONTENT_TYPES = Arrays.asList(CMSObjectIdentifiers.data,
            CMSObjectIdentifiers.signedData, CMSObjectIdentifiers.envelopedData,
            CMSObjectIdentifiers.signedAndEnvelopedData, CMSObjectIdentifiers.digestedData,
            CMSObjectIdentifiers.encryptedData);

    private final String version;
    private final Map<String, TrustProfile> profiles = new LinkedHashMap<>();
    private final Map<Integer, Ctx> contexts = new ConcurrentHashMap<>();
    private final AtomicInteger nextHandle = new AtomicInteger(1);
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .protocols(Arrays.asList(Protocol.HTTP_1_1))
            .build();

    public CryptoServiceStandIn(TrustProfile... trustProfiles) {
        this("3.2", trustProfiles);
    }

    public CryptoServiceStandIn(String version, TrustProfile... trustProfiles) {
        this.version = version;
        for (TrustProfile profile : trustProfiles) {
            profiles.put(profile.name, profile);
        }
    }

    /** Plays the host's part: Robolectric hands this binder to a bind of the service's intent. */
    public CryptoServiceStandIn registerWith(Application application) {
        Intent intent = new Intent("by.peltelin.crypto.avpcm3.service");
        intent.setPackage("by.peltelin.android.avpcm3");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("by.peltelin.android.avpcm3", "by.peltelin.android.avpcm3.CryptoService"), this);
        return this;
    }

    /** How many contexts are held now. */
    public int openContexts() {
        return contexts.size();
    }

    /** One context: its last result and the state of each kind of operation on it. */
    private static final class Ctx {
        int code = OK;
        String message = "";
        MessageDigest digest;
        ContentInfo pkcs7;
        CMSSignedData signed;
        List<String> profileNames;
        boolean noCrl;
        final List<X509Certificate> extraCerts = new ArrayList<>();
        List<X509Certificate> chain = new ArrayList<>();
        String level = "MAX";
        Https https;
    }

    /** The request being built on a context, and its response. */
    private static final class Https {
        final HttpUrl url;
        int connectTimeout = -1;
        int readTimeout = -1;
        boolean urlEncoded = true;
        String bearer;
        final Map<String, StringBuilder> strings = new LinkedHashMap<>();
        final Map<String, FilePart> files = new LinkedHashMap<>();
        final Map<String, String> properties = new LinkedHashMap<>();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        int code = -1;
        String message;
        String[] headers;
        final Deque<String> stringParts = new ArrayDeque<>();
        final Deque<byte[]> byteParts = new ArrayDeque<>();

        Https(HttpUrl url) {
            this.url = url;
        }
    }

    private static final class FilePart {
        final String fileName;
        final String contentType;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        FilePart(String fileName, String contentType) {
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }

    /** A failure with a code of its own, such as an HTTP status. */
    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Op<T> {
        T run(Ctx c) throws Exception;
    }

    /** Runs op on a context, keeping its result code and message; a failure returns failed. */
    private <T> T call(int handle, T failed, Op<T> op) {
        Ctx c = contexts.get(handle);
        if (c == null) {
            return failed;
        }
        c.code = OK;
        c.message = "";
        try {
            return op.run(c);
        } catch (Exception e) {
            c.code = e instanceof Failure ? ((Failure) e).code : FAILED;
            c.message = e.getMessage() != null ? e.getMessage() : e.toString();
            return failed;
        }
    }

    private static <T> T need(T value, String what) {
        if (value == null) {
            throw new IllegalStateException(what + " is not initialized");
        }
        return value;
    }

    private static X509Certificate parseCertificate(byte[] data) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data));
    }

    @Override
    public int createHLContext() {
        int handle = nextHandle.getAndIncrement();
        contexts.put(handle, new Ctx());
        return handle;
    }

    @Override
    public void releaseHLContext(int ctx) {
        contexts.remove(ctx);
    }

    @Override
    public int getOperationResultCode(int ctx) {
        Ctx c = contexts.get(ctx);
        return c != null ? c.code : FAILED;
    }

    @Override
    public String getOperationResultMessage(int ctx) {
        Ctx c = contexts.get(ctx);
        return c != null ? c.message : "No context " + ctx;
    }

    @Override
    public String getInterfaceVersionStr() {
        return version;
    }

    // Digests

    @Override
    public boolean initMessageDigest(int ctx, String mdName) {
        return call(ctx, false, c -> {
            if ("Belt".equals(mdName)) {
                c.digest = MessageDigest.getInstance("SHA-256");
            } else if ("BHF".equals(mdName)) {
                c.digest = MessageDigest.getInstance("SHA3-256");
            } else if (DIGESTS.contains(mdName)) {
                c.digest = MessageDigest.getInstance(mdName);
            } else {
                throw new NoSuchAlgorithmException("Unknown digest " + mdName);
            }
            return true;
        });
    }

    @Override
    public boolean updateMessageDigest(int ctx, byte[] data) {
        return call(ctx, false, c -> {
            need(c.digest, "Digest").update(data);
            return true;
        });
    }

    @Override
    public byte[] getMessageDigest(int ctx) {
        return call(ctx, null, c -> {
            byte[] digest = need(c.digest, "Digest").digest();
            c.digest = null;
            return digest;
        });
    }

    // PKCS#7

    @Override
    public boolean initPkcs7(int ctx, byte[] pkcs7Data) {
        return call(ctx, false, c -> {
            c.pkcs7 = ContentInfo.getInstance(ASN1Primitive.fromByteArray(pkcs7Data));
            c.signed = CMSObjectIdentifiers.signedData.equals(c.pkcs7.getContentType())
                    ? new CMSSignedData(c.pkcs7) : null;
            return true;
        });
    }

    @Override
    public boolean isPkcs7Detached(int ctx) {
        return call(ctx, false, c -> need(c.pkcs7, "PKCS#7") != null && c.signed != null
                && c.signed.getSignedContent() == null);
    }

    @Override
    public int getPkcs7ContentType(int ctx) {
        return call(ctx, -1, c -> CONTENT_TYPES.indexOf(need(c.pkcs7, "PKCS#7").getContentType()) + 1);
    }

    @Override
    public byte[] getPkcs7Content(int ctx) {
        return call(ctx, null, c -> {
            ContentInfo info = need(c.pkcs7, "PKCS#7");
            if (c.signed != null) {
                return c.signed.getSignedContent() != null ? (byte[]) c.signed.getSignedContent().getContent() : null;
            }
            if (CMSObjectIdentifiers.data.equals(info.getContentType())) {
                return ASN1OctetString.getInstance(info.getContent()).getOctets();
            }
            return info.getContent().toASN1Primitive().getEncoded("DER");
        });
    }

    private static CMSSignedData signed(Ctx c) {
        return need(c.signed, "PKCS#7 signed data");
    }

    private static SignerInformation signer(CMSSignedData signed, int n) {
        return new ArrayList<>(signed.getSignerInfos().getSigners()).get(n);
    }

    @SuppressWarnings("unchecked")
    private static X509CertificateHolder signerCertificate(CMSSignedData signed, SignerInformation signer) {
        Collection<X509CertificateHolder> matches = signed.getCertificates().getMatches(signer.getSID());
        return matches.isEmpty() ? null : matches.iterator().next();
    }

    @Override
    public int getPkcs7SgnInfoCount(int ctx) {
        return call(ctx, -1, c -> {
            need(c.pkcs7, "PKCS#7");
            // A message that is not SignedData has no signers.
            return c.signed == null ? 0 : c.signed.getSignerInfos().size();
        });
    }

    @Override
    public byte[] getPkcs7SgnInfoSubjKeyId(int ctx, int signerInfoNum) {
        return call(ctx, null, c -> signer(signed(c), signerInfoNum).getSID().getSubjectKeyIdentifier());
    }

    @Override
    public byte[] getPkcs7SgnInfoIssuer(int ctx, int signerInfoNum) {
        return call(ctx, null, c -> {
            SignerInformation signer = signer(signed(c), signerInfoNum);
            return signer.getSID().getIssuer() != null ? signer.getSID().getIssuer().getEncoded() : null;
        });
    }

    @Override
    public byte[] getPkcs7SgnInfoSerialNumber(int ctx, int signerInfoNum) {
        return call(ctx, null, c -> {
            SignerInformation signer = signer(signed(c), signerInfoNum);
            return signer.getSID().getSerialNumber() != null ? signer.getSID().getSerialNumber().toByteArray() : null;
        });
    }

    @Override
    public byte[] getPkcs7SgnInfoCertificate(int ctx, int signerInfoNum) {
        return call(ctx, null, c -> {
            X509CertificateHolder cert = signerCertificate(signed(c), signer(signed(c), signerInfoNum));
            return cert != null ? cert.getEncoded() : null;
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public byte[] getPkcs7SgnInfoIssuerCertificate(int ctx, int signerInfoNum) {
        return call(ctx, null, c -> {
            X509CertificateHolder cert = signerCertificate(signed(c), signer(signed(c), signerInfoNum));
            if (cert == null) {
                return null;
            }
            for (X509CertificateHolder candidate : (Collection<X509CertificateHolder>) signed(c).getCertificates().getMatches(null)) {
                if (candidate.getSubject().equals(cert.getIssuer()) && !candidate.equals(cert)) {
                    return candidate.getEncoded();
                }
            }
            return null;
        });
    }

    @Override
    public boolean pkcs7Verify(int ctx, int signerInfoNum, byte[] detachedData) {
        return verifySigner(ctx, signerInfoNum, detachedData, null);
    }

    @Override
    public boolean pkcs7VerifyOnCert(int ctx, int signerInfoNum, byte[] detachedData, byte[] certificate) {
        return verifySigner(ctx, signerInfoNum, detachedData, certificate);
    }

    /** A signature that does not verify gives false with code 0. */
    private boolean verifySigner(int ctx, int n, byte[] detachedData, byte[] certificate) {
        return call(ctx, false, c -> {
            CMSSignedData signed = signed(c);
            if (signed.getSignedContent() == null && detachedData != null) {
                signed = new CMSSignedData(new CMSProcessableByteArray(detachedData), c.pkcs7);
            }
            SignerInformation signer = signer(signed, n);
            X509CertificateHolder cert = certificate != null ? new X509CertificateHolder(certificate)
                    : need(signerCertificate(signed, signer), "Signer certificate");
            try {
                return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
            } catch (CMSSignerDigestMismatchException e) {
                return false;
            }
        });
    }

    // Certificates and trust

    @Override
    public boolean openTrustProfile(int ctx, String profileList) {
        return call(ctx, false, c -> {
            List<String> names = new ArrayList<>();
            for (String name : profileList.split("[,; ]+")) {
                if (name.isEmpty()) {
                    continue;
                }
                if (!profiles.containsKey(name)) {
                    throw new IllegalArgumentException("Trust profile not found: " + name);
                }
                names.add(name);
            }
            if (names.isEmpty()) {
                throw new IllegalArgumentException("Trust profile list is empty");
            }
            c.profileNames = names;
            return true;
        });
    }

    @Override
    public boolean closeTrustProfile(int ctx) {
        return call(ctx, false, c -> {
            c.profileNames = null;
            return true;
        });
    }

    @Override
    public boolean trustWithoutCRL(int ctx, boolean noCRLmode) {
        return call(ctx, false, c -> {
            c.noCrl = noCRLmode;
            return true;
        });
    }

    @Override
    public boolean addCertToChain(int ctx, byte[] certificate) {
        return call(ctx, false, c -> c.extraCerts.add(parseCertificate(certificate)));
    }

    @Override
    public boolean verifyCert(int ctx, byte[] certificate, String purpose) {
        return call(ctx, false, c -> {
            c.chain = new ArrayList<>();
            List<X509Certificate> others = new ArrayList<>(c.extraCerts);
            if (c.signed != null) {
                for (Object holder : c.signed.getCertificates().getMatches(null)) {
                    others.add(parseCertificate(((X509CertificateHolder) holder).getEncoded()));
                }
            }
            c.chain = validate(c, parseCertificate(certificate), others, !c.noCrl);
            c.message = "Certificate is valid";
            return true;
        });
    }

    /** The profiles a context trusts: those it opened, or all of them while none is open. */
    private List<TrustProfile> trusted(Ctx c) {
        if (c.profileNames == null) {
            return new ArrayList<>(profiles.values());
        }
        List<TrustProfile> result = new ArrayList<>();
        for (String name : c.profileNames) {
            result.add(profiles.get(name));
        }
        return result;
    }

    /** Builds and checks the path of leaf to a trusted CA; returns it with the anchor last. */
    private List<X509Certificate> validate(Ctx c, X509Certificate leaf, List<X509Certificate> others, boolean crl)
            throws GeneralSecurityException {
        Set<TrustAnchor> anchors = new HashSet<>();
        List<Object> store = new ArrayList<>(others);
        store.add(leaf);
        for (TrustProfile profile : trusted(c)) {
            for (X509Certificate ca : profile.certificates) {
                anchors.add(new TrustAnchor(ca, null));
            }
            store.addAll(profile.crls);
        }
        if (anchors.isEmpty()) {
            throw new CertificateException("No trusted certificates");
        }
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(leaf);
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
        parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(store)));
        parameters.setRevocationEnabled(crl);
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters);
        List<X509Certificate> chain = new ArrayList<>();
        for (Object cert : result.getCertPath().getCertificates()) {
            chain.add((X509Certificate) cert);
        }
        chain.add(result.getTrustAnchor().getTrustedCert());
        return chain;
    }

    @Override
    public int getCertChainCount(int ctx) {
        return call(ctx, -1, c -> c.chain.size());
    }

    @Override
    public byte[] getCertChainElem(int ctx, int index) {
        return call(ctx, null, c -> c.chain.get(index).getEncoded());
    }

    // HTTPS

    private static Https https(Ctx c) {
        return need(c.https, "HTTPS");
    }

    @Override
    public boolean initHttps(int ctx, String url) {
        return call(ctx, false, c -> {
            HttpUrl parsed = HttpUrl.get(url);
            if (!parsed.isHttps()) {
                throw new IllegalArgumentException("Not an https URL: " + url);
            }
            c.https = new Https(parsed);
            return true;
        });
    }

    @Override
    public boolean setHttpsOption(int ctx, String optionId, String optionValue) {
        return call(ctx, false, c -> {
            Https h = https(c);
            switch (optionId) {
                case "timeout.connect":
                    h.connectTimeout = Integer.parseInt(optionValue);
                    break;
                case "timeout.read":
                    h.readTimeout = Integer.parseInt(optionValue);
                    break;
                case "form.url_encoded":
                    h.urlEncoded = Boolean.parseBoolean(optionValue);
                    break;
                case "authorization.bearer":
                    h.bearer = optionValue;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + optionId);
            }
            return true;
        });
    }

    @Override
    public boolean setSecurityLevel(int ctx, String levelName) {
        return call(ctx, false, c -> {
            if (!LEVELS.contains(levelName)) {
                throw new IllegalArgumentException("Unknown security level " + levelName);
            }
            c.level = levelName;
            return true;
        });
    }

    @Override
    public boolean setRequestProperty(int ctx, String key, String value) {
        return call(ctx, false, c -> {
            https(c).properties.put(key, value);
            return true;
        });
    }

    @Override
    public boolean setHttpsStringParam(int ctx, String paramName, String paramValue) {
        return call(ctx, false, c -> {
            https(c).strings.put(paramName, new StringBuilder(paramValue));
            return true;
        });
    }

    @Override
    public boolean setHttpsStringParamPart(int ctx, String paramName, String paramValue) {
        return call(ctx, false, c -> {
            https(c).strings.computeIfAbsent(paramName, name -> new StringBuilder()).append(paramValue);
            return true;
        });
    }

    @Override
    public boolean setHttpsFileParam(int ctx, String paramName, String fileName, String contentType, byte[] fileData) {
        return call(ctx, false, c -> {
            FilePart part = new FilePart(fileName, contentType);
            part.data.write(fileData);
            https(c).files.put(paramName, part);
            return true;
        });
    }

    @Override
    public boolean setHttpsFileParamPart(int ctx, String paramName, String fileName, String contentType, byte[] fileData) {
        return call(ctx, false, c -> {
            https(c).files.computeIfAbsent(paramName, name -> new FilePart(fileName, contentType)).data.write(fileData);
            return true;
        });
    }

    @Override
    public boolean setHttpsOutputStreamData(int ctx, byte[] data) {
        return call(ctx, false, c -> {
            https(c).body.reset();
            https(c).body.write(data);
            return true;
        });
    }

    @Override
    public boolean setHttpsOutputStreamDataPart(int ctx, byte[] data) {
        return call(ctx, false, c -> {
            https(c).body.write(data);
            return true;
        });
    }

    @Override
    public String getHttps(int ctx) {
        return call(ctx, null, c -> text(c, "GET"));
    }

    @Override
    public String postHttps(int ctx) {
        return call(ctx, null, c -> text(c, "POST"));
    }

    @Override
    public byte[] performHttpsRequest(int ctx, String method) {
        return call(ctx, null, c -> exchange(c, method));
    }

    /** The first part of the text body; getNextStringResultPart gives the others. */
    @Override
    public String execStringHttps(int ctx, String method) {
        return call(ctx, null, c -> {
            String body = text(c, method);
            Deque<String> parts = https(c).stringParts;
            for (int i = 0; i < body.length(); i += STRING_PART_SIZE) {
                parts.add(body.substring(i, Math.min(body.length(), i + STRING_PART_SIZE)));
            }
            return parts.isEmpty() ? "" : parts.poll();
        });
    }

    @Override
    public byte[] execByteHttps(int ctx, String method) {
        return call(ctx, null, c -> {
            byte[] body = exchange(c, method);
            Deque<byte[]> parts = https(c).byteParts;
            for (int i = 0; i < body.length; i += BYTE_PART_SIZE) {
                parts.add(Arrays.copyOfRange(body, i, Math.min(body.length, i + BYTE_PART_SIZE)));
            }
            return parts.isEmpty() ? new byte[0] : parts.poll();
        });
    }

    @Override
    public String getNextStringResultPart(int ctx) {
        return call(ctx, null, c -> https(c).stringParts.isEmpty() ? "" : https(c).stringParts.poll());
    }

    @Override
    public byte[] getNextByteResultPart(int ctx) {
        return call(ctx, null, c -> https(c).byteParts.isEmpty() ? new byte[0] : https(c).byteParts.poll());
    }

    @Override
    public int getHttpsResultCode(int ctx) {
        return call(ctx, -1, c -> {
            if (https(c).code == -1) {
                throw new IllegalStateException("No response");
            }
            return https(c).code;
        });
    }

    @Override
    public String getHttpsResultMessage(int ctx) {
        return call(ctx, null, c -> need(https(c).message, "Response"));
    }

    @Override
    public String[] getHttpsResponseHeaders(int ctx) {
        return call(ctx, null, c -> need(https(c).headers, "Response"));
    }

    /** A text answer; a status other than 2xx fails with that status and the body as message. */
    private String text(Ctx c, String method) throws Exception {
        String body = new String(exchange(c, method), StandardCharsets.UTF_8);
        int code = https(c).code;
        if (code < 200 || code >= 300) {
            throw new Failure(code, body);
        }
        return body;
    }

    /** Sends the request built on the context and keeps the response's status, headers and chain. */
    private byte[] exchange(Ctx c, String method) throws Exception {
        Https h = https(c);
        h.code = -1;
        h.message = null;
        h.headers = null;
        h.stringParts.clear();
        h.byteParts.clear();
        c.chain = new ArrayList<>();

        HttpUrl.Builder url = h.url.newBuilder();
        RequestBody body = null;
        if (!h.files.isEmpty() || (!h.strings.isEmpty() && !h.urlEncoded)) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            h.strings.forEach((name, value) -> multipart.addFormDataPart(name, value.toString()));
            h.files.forEach((name, file) -> multipart.addFormDataPart(name, file.fileName, RequestBody.create(
                    file.data.toByteArray(), file.contentType != null ? MediaType.parse(file.contentType) : null)));
            body = multipart.build();
        } else if (!h.strings.isEmpty() && HttpMethod.permitsRequestBody(method) && !"GET".equals(method)) {
            FormBody.Builder form = new FormBody.Builder(StandardCharsets.UTF_8);
            h.strings.forEach((name, value) -> form.add(name, value.toString()));
            body = form.build();
        } else if (!h.strings.isEmpty()) {
            h.strings.forEach((name, value) -> url.addQueryParameter(name, value.toString()));
        } else if (h.body.size() > 0) {
            body = RequestBody.create(h.body.toByteArray(), null);
        }
        if (body == null && HttpMethod.requiresRequestBody(method)) {
            body = RequestBody.create(new byte[0], null);
        }
        Request.Builder request = new Request.Builder().url(url.build()).method(method, body);
        h.properties.forEach(request::header);
        if (h.bearer != null) {
            request.header("Authorization", "Bearer " + h.bearer);
        }

        try (Response response = client(c, h).newCall(request.build()).execute()) {
            h.code = response.code();
            h.message = response.message();
            String[] headers = new String[response.headers().size() * 2];
            for (int i = 0; i < response.headers().size(); i++) {
                headers[i * 2] = response.headers().name(i);
                headers[i * 2 + 1] = response.headers().value(i);
            }
            h.headers = headers;
            return response.body().bytes();
        }
    }

    /** A client whose TLS checks the server's chain at the context's security level. */
    private OkHttpClient client(Ctx c, Https h) throws GeneralSecurityException {
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Not a server");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if ("NONE".equals(c.level)) {
                    c.chain = new ArrayList<>(Arrays.asList(chain));
                    return;
                }
                boolean crl = "MAX".equals(c.level);
                if ("MID".equals(c.level)) {
                    for (TrustProfile profile : trusted(c)) {
                        crl |= !profile.crls.isEmpty();
                    }
                }
                try {
                    c.chain = validate(c, chain[0], Arrays.asList(chain).subList(1, chain.length), crl);
                } catch (GeneralSecurityException e) {
                    throw new CertificateException(e.getMessage(), e);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{trustManager}, null);
        OkHttpClient.Builder builder = httpClient.newBuilder().sslSocketFactory(ssl.getSocketFactory(), trustManager);
        if ("NONE".equals(c.level)) {
            builder.hostnameVerifier((host, session) -> true);
        }
        if (h.connectTimeout >= 0) {
            builder.connectTimeout(h.connectTimeout, TimeUnit.SECONDS);
        }
        if (h.readTimeout >= 0) {
            builder.readTimeout(h.readTimeout, TimeUnit.SECONDS);
        }
        return builder.build();
    }
}
