/*
 * Runs the OAuth2 connector and signer against a PkiServerStandIn started on a free port with the
 * user record from stubs/user.json. The crypto service is given that server's trust profile. setUp
 * issues one token per test and tearDown stops the server. The tests fetch user resources, revoke
 * tokens, and start signing either by hash or by a document fed in parts. They then poll the sign
 * status and check the returned signature with the server's signing certificate. Failures arrive
 * as an HttpsException whose message is a JSON error body, which assertFailsWith checks.
 */
package by.peltelin.sdk.oauth2.hl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import by.peltelin.android.avpcm3.CryptoServiceStandIn;
import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.ipc.TestCrypto;
import by.peltelin.crypto.service.hl.HttpsException;
import by.peltelin.crypto.service.hl.MessageDigest;
import by.peltelin.crypto.service.hl.MessageDigestFactory;
import by.peltelin.pki.PkiServerStandIn;
import by.peltelin.sdk.oauth2.entities.InitializationResult;
import by.peltelin.sdk.oauth2.entities.SignStatus;
import by.peltelin.sdk.oauth2.entities.UserResources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Oauth2Test {
    private static final String SIGN_RETURN_URL = "oauth2://company/application/v1/signature/";
    private static final String BELT_OID = "1.2.112.0.2.0.34.101.31.81";
    private PkiServerStandIn pki;
    private ServiceCrypto service;
    private String token;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the stub path is resolved against the working
        // directory of the test run.
        pki = new PkiServerStandIn(new String(Files.readAllBytes(Paths.get("stubs/user.json")), StandardCharsets.UTF_8)).start(0);
        service = TestCrypto.bind(new CryptoServiceStandIn(pki.trustProfile()));
        token = pki.issueToken();
    }

    @After
    public void tearDown() throws IOException {
        pki.close();
    }

    /**
     * Requires call to throw HttpsException, with the HTTP status equal to code and the message,
     * parsed as an OAuth error body, carrying error.
     */
    private static void assertFailsWith(int code, String error, ThrowingRunnable call) throws Exception {
        try {
            call.run();
            fail();
        } catch (HttpsException e) {
            assertEquals(code, e.getCode());
            assertEquals(error, new Oauth2ErrorResponceException(e.getMessage()).getErrorResponse().getError());
        }
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so lambdas can call methods that declare
     * Exception.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void userResourcesAndRevoke() throws Exception {
        Oauth2Connector connector = Oauth2ConnectorFactory.getInstance(service).create(pki.url());

        UserResources resources = connector.getUserResources(token);
        assertTrue(resources.isSuccess());
        assertEquals("Ivan Petrov", resources.getUserData().getName());
        assertEquals("C=BY, O=Shop, CN=Ivan Petrov", resources.getUserData().getCert().getSubjectName());
        // blockingGet waits on the test thread for the single value the observable emits.
        assertEquals("ivan.petrov@example.org", connector.getUserResourcesObservable(token).blockingGet().getUserData().getEmail());
        assertFailsWith(401, "invalid_token", () -> connector.getUserResources("unknown"));

        assertTrue(connector.revoke("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", token));
        // The revoked token is refused at once with 401.
        assertFailsWith(401, "invalid_token", () -> connector.getUserResources(token));
        // A fresh token checks the observable revoke path in the same way.
        String second = pki.issueToken();
        assertTrue(connector.getRevokeObservable("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", second).blockingGet());
        assertFailsWith(401, "invalid_token", () -> connector.getUserResources(second));
    }

    @Test
    public void signByHashAndStatus() throws Exception {
        Oauth2Signer signer = Oauth2SignerFactory.getInstance(service).create(pki.url(), token);
        // These three bytes are the hex string "0abc12" passed below, so verifies can check the
        // signature over them.
        byte[] hash = new byte[]{0x0a, (byte) 0xbc, 0x12};

        InitializationResult init = signer.initSignByHash("0abc12", BELT_OID, "event-1", SIGN_RETURN_URL);
        // The progress URL is the server URL with api/sign/v1/ and the numeric id appended.
        assertEquals(pki.url() + "api/sign/v1/" + init.getId(), init.getProgressUrl());
        SignStatus status = signer.getSignStatus(String.valueOf(init.getId()));
        assertTrue(status.isReady());
        assertTrue(verifies(hash, status.getResponse().getSignature()));

        // The second request signs 0abc13 with no event value, so its signature must not verify
        // against the first hash.
        InitializationResult second = signer.getSignByHashObservable("0abc13", BELT_OID, null, SIGN_RETURN_URL).blockingGet();
        // Ids grow with each sign request.
        assertTrue(second.getId() > init.getId());
        SignStatus secondStatus = signer.getSignStatusObservable(String.valueOf(second.getId())).blockingGet();
        assertFalse(verifies(hash, secondStatus.getResponse().getSignature()));

        // An unknown id gives 404 with not_found.
        assertFailsWith(404, "not_found", () -> signer.getSignStatus("999"));
        Oauth2Signer stranger = Oauth2SignerFactory.getInstance(service).create(pki.url(), "not-a-token");
        // A token the server never issued is refused with 401.
        assertFailsWith(401, "invalid_token", () -> stranger.initSignByHash("0abc12", BELT_OID, null, SIGN_RETURN_URL));
    }

    @Test
    public void signADocumentFedInParts() throws Exception {
        byte[] document = "A document of several parts to be signed".getBytes(StandardCharsets.UTF_8);
        Oauth2Signer signer = Oauth2SignerFactory.getInstance(service).create(pki.url(), token);

        // Order matters: initSignByDoc first, then updateSignByDoc for each part, then the
        // observable that submits the request.
        signer.initSignByDoc(BELT_OID, "event-2", SIGN_RETURN_URL);
        // The document is split at byte 10: the first call passes a copy of bytes 0 to 9, and the
        // second passes offset 10 and the remaining length.
        signer.updateSignByDoc(java.util.Arrays.copyOf(document, 10));
        signer.updateSignByDoc(document, 10, document.length - 10);
        InitializationResult init = signer.getSignByDocObservable().blockingGet();

        // The document's digest is computed again through the service, to check what the server
        // signed.
        MessageDigest belt = MessageDigestFactory.getInstance(service).create(MessageDigestFactory.BELT_MD);
        belt.update(document);
        SignStatus status = signer.getSignStatus(String.valueOf(init.getId()));
        assertTrue(verifies(belt.digest(), status.getResponse().getSignature()));
    }

    /**
     * Treats hash as the message for SHA256withECDSA under the server's signing key; the signature
     * arrives Base64-encoded.
     */
    private boolean verifies(byte[] hash, String signatureBase64) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(pki.signingCertificate().getPublicKey());
        signature.update(hash);
        return signature.verify(Base64.getDecoder().decode(signatureBase64));
    }
}
