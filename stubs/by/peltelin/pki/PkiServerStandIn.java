/*
 * Stand-in for the PKI / OAuth 2.0 server, a sign-in and signing service that is not rebuilt: an
 * HTTPS MockWebServer on localhost with a certificate from a local CA. It issues access tokens to the
 * login-page stand-in, answers oauth/resource with the user record it was given, forgets tokens on
 * oauth/revoke, and on api/sign/v1 signs the kept hash plainly with its own key (SHA256withECDSA).
 */
package by.peltelin.pki;

import by.peltelin.android.avpcm3.CryptoServiceStandIn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

public final class PkiServerStandIn extends Dispatcher implements Closeable {
    private static final String SIGN_PATH = "/api/sign/v1";

    private final LocalCa ca = new LocalCa("PKI Root CA");
    private final HeldCertificate serverCertificate = ca.issue("localhost", "localhost");
    private final MockWebServer server = new MockWebServer();
    private final JsonObject user;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<Integer, byte[]> hashes = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** userJson: the user record that oauth/resource answers with. */
    public PkiServerStandIn(String userJson) {
        user = JsonParser.parseString(userJson).getAsJsonObject();
    }

    /** Listens on localhost at port, or at a free port for 0. */
    public PkiServerStandIn start(int port) throws IOException {
        server.setDispatcher(this);
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate).build().sslSocketFactory(), false);
        server.start(InetAddress.getByName("localhost"), port);
        return this;
    }

    public String url() {
        return "https://localhost:" + server.getPort() + "/";
    }

    /** The trust profile that lets the crypto service stand-in trust this server. */
    public CryptoServiceStandIn.TrustProfile trustProfile() {
        return ca.profile("pki");
    }

    /** The certificate whose key signs hashes. */
    public X509Certificate signingCertificate() {
        return serverCertificate.certificate();
    }

    /** A new access token, as the login page gets it for a signed-in user. */
    public String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        Map<String, String> form = parseForm(request.getBody().readUtf8());
        try {
            if ("POST".equals(request.getMethod()) && path.equals("/oauth/resource")) {
                if (!tokens.contains(String.valueOf(form.get("access_token")))) {
                    return error(401, "invalid_token", "Unknown access token");
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                answer.add("data", user);
                return json(200, answer);
            }
            if ("POST".equals(request.getMethod()) && path.equals("/oauth/revoke")) {
                tokens.remove(form.get("token"));
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                return json(200, answer);
            }
            if (path.startsWith(SIGN_PATH)) {
                String authorization = String.valueOf(request.getHeader("Authorization"));
                if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
                    return error(401, "invalid_token", "Missing or unknown bearer token");
                }
                if ("POST".equals(request.getMethod()) && path.equals(SIGN_PATH)) {
                    return initSign(form);
                }
                if ("GET".equals(request.getMethod()) && path.startsWith(SIGN_PATH + "/")) {
                    return signStatus(path.substring(SIGN_PATH.length() + 1));
                }
            }
            return error(404, "not_found", "No such resource " + path);
        } catch (IllegalArgumentException e) {
            return error(400, "invalid_request", e.getMessage());
        }
    }

    private MockResponse initSign(Map<String, String> form) {
        String hash = form.get("hash");
        if (hash == null || form.get("hashAlgOid") == null) {
            throw new IllegalArgumentException("hash and hashAlgOid are required");
        }
        int id = nextId.getAndIncrement();
        hashes.put(id, ByteString.decodeHex(hash).toByteArray());
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.addProperty("progressUrl", url() + SIGN_PATH.substring(1) + "/" + id);
        return json(200, answer);
    }

    private MockResponse signStatus(String id) {
        byte[] hash = id.matches("\\d+") ? hashes.get(Integer.parseInt(id)) : null;
        if (hash == null) {
            return error(404, "not_found", "Unknown signing id " + id);
        }
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(serverCertificate.keyPair().getPrivate());
            signature.update(hash);
            JsonObject response = new JsonObject();
            response.addProperty("signature", Base64.getEncoder().encodeToString(signature.sign()));
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "success");
            answer.add("response", response);
            return json(200, answer);
        } catch (java.security.GeneralSecurityException e) {
            return error(500, "server_error", e.getMessage());
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static MockResponse error(int code, String error, String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        return json(code, answer);
    }

    private static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }
}
