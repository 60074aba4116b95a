package by.peltelin.crypto.service.hl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import by.peltelin.android.avpcm3.CryptoServiceStandIn;
import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.ipc.TestCrypto;
import by.peltelin.crypto.service.hl.urlconn.AvSSLSocketFactory;
import by.peltelin.pki.LocalCa;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpsTest {
    private final LocalCa ca = new LocalCa("Root CA");
    /**
     * The second argument names localhost, the host the test URLs use.
     */
    private final HeldCertificate serverCertificate = ca.issue("localhost", "localhost");
    private final MockWebServer server = new MockWebServer();
    private CryptoServiceStandIn standIn;
    private ServiceCrypto service;
    private String url;

    @Before
    public void setUp() throws Exception {
        // false means the server does not act as a tunnel proxy, so clients speak TLS to it
        // directly.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate).build().sslSocketFactory(), false);
        // Port 0 lets the system pick a free port, which is read back with getPort to build url.
        server.start(InetAddress.getByName("localhost"), 0);
        url = "https://localhost:" + server.getPort() + "/";
        // "other" comes from a separate root, so it cannot anchor the server's chain;
        // serverOutsideTheTrustProfileFails depends on that.
        standIn = new CryptoServiceStandIn(ca.profile("root"), new LocalCa("Other CA").profile("other"));
        service = TestCrypto.bind(standIn);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Shared setup: the base URL plus path, the "root" profile, and both timeouts at 10.
     */
    private HttpsPerformerFactory.HttpsPerformerBuilder builder(String path) {
        return HttpsPerformerFactory.getInstance(service).getBuilder().url(url + path).trustProfile("root")
                .connectionTimeout(10).readTimeout(10);
    }

    @Test
    public void requestsThroughTheService() throws Exception {
        server.enqueue(new MockResponse().setBody("hello").addHeader("X-Id", "7"));
        HttpsPerformer get = builder("page?q=1").requestProperty("X-Request", "r1").build();
        assertEquals("hello", get.get());
        assertEquals(200, get.getHttpsResultCode());
        assertEquals("OK", get.getHttpsResultMessage());
        // The server sent X-Id and the lookup uses x-id, so header names are matched regardless of
        // case.
        assertEquals("7", new by.peltelin.crypto.service.hl.urlconn.AvCustomHeaders(get.getHttpsResponseHeaders()).getValue("x-id"));
        // The path holds only the server certificate; the root appears as the trust anchor.
        assertEquals(Collections.singletonList(serverCertificate.certificate()), get.getCertPath().getCertificates());
        assertEquals(ca.root.certificate(), get.getTrustAnchor().getTrustedCert());
        get.close();
        // takeRequest returns requests in the order they arrived, so each is taken right after its
        // performer has run.
        RecordedRequest recorded = server.takeRequest();
        assertEquals("/page?q=1", recorded.getPath());
        assertEquals("r1", recorded.getHeader("X-Request"));

        server.enqueue(new MockResponse().setBody("posted"));
        // With formUrlEncoded(true), parameters go as a URL-encoded body and the bearer token goes
        // into the Authorization header.
        HttpsPerformer post = builder("form").formUrlEncoded(true).authBearer("token-1")
                .formStringParameter("text", "a b&c").build();
        assertEquals("posted", post.post());
        post.close();
        recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("Bearer token-1", recorded.getHeader("Authorization"));
        // The space is encoded as %20 rather than +, and the ampersand inside the value as %26, so
        // it is not read as a separator.
        assertEquals("text=a%20b%26c", recorded.getBody().readUtf8());

        server.enqueue(new MockResponse().setBody("stored"));
        // With formUrlEncoded(false) the body is multipart, and the file part carries its file
        // name, content type and bytes.
        HttpsPerformer upload = builder("upload").formUrlEncoded(false).formStringParameter("name", "doc")
                .formFileParameter("file", "doc.txt", "text/plain", "file body".getBytes(StandardCharsets.UTF_8)).build();
        assertEquals("stored", upload.post());
        upload.close();
        String multipart = server.takeRequest().getBody().readUtf8();
        assertTrue(multipart, multipart.contains("filename=\"doc.txt\"") && multipart.contains("file body"));

        server.enqueue(new MockResponse().setResponseCode(201).setBody("raw"));
        // outputStreamData sends raw bytes as the body. performHttpsRequest takes any method name
        // and returns the response body as bytes.
        HttpsPerformer put = builder("raw").outputStreamData(new byte[]{1, 2, 3}).build();
        assertArrayEquals("raw".getBytes(StandardCharsets.UTF_8), put.performHttpsRequest("PUT"));
        // A 201 status is still treated as success, and its code is readable afterwards.
        assertEquals(201, put.getHttpsResultCode());
        put.close();
        assertArrayEquals(new byte[]{1, 2, 3}, server.takeRequest().getBody().readByteArray());
        // Every performer above was closed, so no service context may remain open.
        assertEquals(0, standIn.openContexts());
    }

    @Test
    public void serverOutsideTheTrustProfileFails() throws Exception {
        // The "other" profile does not anchor the server's root, so the request must fail with
        // HttpsException.
        HttpsPerformer get = HttpsPerformerFactory.getInstance(service).getBuilder().url(url).trustProfile("other").build();
        try {
            get.get();
            fail();
        } catch (HttpsException e) {
            assertTrue(e.getCode() != 0);
        }
        get.close();

        try {
            // An empty profile name is rejected by build, before any request is made.
            HttpsPerformerFactory.getInstance(service).getBuilder().url(url).trustProfile("").build();
            fail();
        } catch (HLException e) {
            assertEquals("Trust profile list is empty", e.getMessage());
        }
    }

    @Test
    public void httpsUrlConnectionThroughTheService() throws Exception {
        // After this call, connections opened from plain URL objects go through the service, as
        // the HttpsURLConnection casts and certificate checks below rely on.
        HttpsPerformerFactory.getInstance(service).registerHttpsURLFactory();

        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        server.enqueue(new MockResponse().setBody("page").addHeader("X-Id", "8"));
        HttpsURLConnection get = (HttpsURLConnection) new URL(url + "page").openConnection();
        // This header shows up on the server's first recorded request, which is read after the
        // POST below.
        get.addRequestProperty("X-Added", "a1");
        assertEquals(200, get.getResponseCode());
        assertEquals("OK", get.getResponseMessage());
        assertEquals("page", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // getHeaderField finds X-ID although the server sent X-Id, and getHeaderFields also
        // resolves the lower-case name.
        assertEquals("8", get.getHeaderField("X-ID"));
        assertEquals(Arrays.asList("8"), get.getHeaderFields().get("x-id"));
        assertEquals(serverCertificate.certificate(), get.getServerCertificates()[0]);
        assertEquals(ca.root.certificate().getSubjectX500Principal(), get.getPeerPrincipal());
        get.disconnect();

        server.enqueue(new MockResponse().setResponseCode(202).setBody("accepted"));
        HttpsURLConnection post = (HttpsURLConnection) new URL(url + "post").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "text/plain");
        // The body is written before getResponseCode, and getResponseCode is the call that
        // completes the request.
        post.getOutputStream().write("sent body".getBytes(StandardCharsets.UTF_8));
        assertEquals(202, post.getResponseCode());
        assertEquals("accepted", new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The GET's recorded request is still unread at this point, so this takeRequest returns
        // the GET and the next one returns the POST.
        assertEquals("a1", server.takeRequest().getHeader("X-Added"));
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("text/plain", recorded.getHeader("Content-Type"));
        assertEquals("sent body", recorded.getBody().readUtf8());
        post.disconnect();

        server.enqueue(new MockResponse().setBody("stored"));
        HttpsURLConnection put = (HttpsURLConnection) new URL(url + "put").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // Closing the writer flushes its buffered characters into the body before getResponseCode
        // sends the request; without that the server could receive an empty body.
        OutputStream out = put.getOutputStream();
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write("written");
        writer.close();
        out.close();
        assertEquals(200, put.getResponseCode());
        assertEquals("written", server.takeRequest().getBody().readUtf8());
        // Exactly three requests reached the server: the GET, the POST and the PUT.
        assertEquals(3, server.getRequestCount());

        // The headers are held back 4 seconds against a 1.5-second read timeout, so getInputStream
        // must fail with IOException.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(4, TimeUnit.SECONDS));
        HttpsURLConnection slow = (HttpsURLConnection) new URL(url + "slow").openConnection();
        slow.setReadTimeout(1500);
        try {
            slow.getInputStream();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void sslSocketHoldsAServiceContext() throws Exception {
        AvSSLSocketFactory factory = AvSSLSocketFactory.getInstance(service);
        // Creating a socket opens one service context, and closing the socket releases it, as the
        // counts before and after show.
        Socket socket = factory.createSocket("localhost", 443);
        assertEquals(1, standIn.openContexts());
        // The socket enables exactly the suites the factory reports as supported, in the same
        // order.
        assertArrayEquals(factory.getSupportedCipherSuites(), ((SSLSocket) socket).getEnabledCipherSuites());
        socket.close();
        assertEquals(0, standIn.openContexts());
        try {
            // The InetAddress overload fails with IOException, unlike the host-name form above.
            factory.createSocket(InetAddress.getLoopbackAddress(), 443);
            fail();
        } catch (IOException expected) {
        }
    }
}
