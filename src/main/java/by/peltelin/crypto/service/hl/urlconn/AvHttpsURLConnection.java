/*
 * Gives an HttpsURLConnection whose request runs through an HttpsExtPerformer, built by
 * HttpsPerformerFactory for the wrapped ServiceCrypto service. connect() builds the performer, and
 * request properties and timeouts are copied to it as they are set. A body written to the output
 * stream is buffered and goes out when that stream is closed or when the response is first asked
 * for. One request fills the status code, the body stream (in for 2xx, err otherwise) and the
 * response headers, and the done flag stops it from being sent again until connect() is called.
 * Header getters read the superclass until a response has arrived.
 */
package by.peltelin.crypto.service.hl.urlconn;

import android.os.RemoteException;
import android.util.Log;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.HLException;
import by.peltelin.crypto.service.hl.HttpsException;
import by.peltelin.crypto.service.hl.HttpsPerformerFactory;
import by.peltelin.crypto.service.hl.core.HttpsExtPerformer;
import by.peltelin.crypto.service.hl.core.ServiceOwner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class AvHttpsURLConnection extends HttpsURLConnection {

    private static final String TAG = "AvHttpsURLConnection";

    private final ServiceOwner serviceOwner;
    /**
     * Null until connect(). disconnect() closes it and clears it, so the next use builds a new
     * one.
     */
    private HttpsExtPerformer requestPerformer;
    private int resultCode;
    /**
     * Set once a request has completed. connect() clears it, so the next response query sends the
     * request again.
     */
    private boolean done;
    private ByteArrayInputStream in;
    private ByteArrayInputStream err;
    private IntByteArrayOutputStream out;
    /**
     * Null until the first response. Each later request replaces it.
     */
    private AvCustomHeaders headers;

    /**
     * The service is only wrapped here; nothing is contacted until connect() or the first request
     * property.
     */
    public AvHttpsURLConnection(ServiceCrypto service, URL url) {
        super(url);
        this.serviceOwner = new ServiceOwner(service);
        Log.d(TAG, "AvHttpsURLConnection, url=" + url);
    }

    public AvHttpsURLConnection(ServiceCrypto service, URL url, Proxy proxy) {
        super(url);
        this.serviceOwner = new ServiceOwner(service);
        Log.d(TAG, "AvHttpsURLConnection, url=" + url + ", proxy " + proxy);
    }

    @Override
    public String getCipherSuite() {
        Log.d(TAG, "getCipherSuite");
        return "Not implemented";
    }

    @Override
    public Certificate[] getLocalCertificates() {
        Log.d(TAG, "getLocalCertificates");
        return null;
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        Log.d(TAG, "getServerCertificates");
        if (requestPerformer != null) {
            CertPath certPath = requestPerformer.getCertPath();
            if (certPath != null) {
                List<? extends Certificate> list = certPath.getCertificates();
                if (list != null) return list.toArray(new Certificate[list.size()]);
            }
        }
        return null;
    }

    @Override
    public void disconnect() {
        Log.d(TAG, "disconnect");
        if (requestPerformer != null) {
            try {
                requestPerformer.close();
            } catch (RemoteException e) {
                Log.d(TAG, "disconnect", e);
            }
        }
        // Cleared even when close() failed, so a later connect() always builds a new performer.
        requestPerformer = null;
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public void connect() throws IOException {
        Log.d(TAG, "connect");
        // These are reset even when a performer already exists, so a second connect() makes the
        // next getResponseCode() perform the request again.
        done = false;
        resultCode = 0;
        // An existing performer is reused as it is, with whatever properties were already pushed
        // to it.
        if (requestPerformer == null) {
            try {
                HttpsPerformerFactory factory = HttpsPerformerFactory.getInstance(serviceOwner.getService());
                HttpsPerformerFactory.HttpsPerformerBuilder builder = factory.getBuilder();
                // The performer picks up the timeouts current at this point, in seconds. Later
                // changes reach it through setConnectTimeout/setReadTimeout. The cast throws
                // ClassCastException if the builder yields another type.
                requestPerformer = (HttpsExtPerformer) builder
                        .url(url.toString())
                        .connectionTimeout(toSeconds(getConnectTimeout()))
                        .readTimeout(toSeconds(getReadTimeout()))
                        .build();
            } catch (RemoteException e) {
                Log.d(TAG, "connect", e);
                // Every failure is rethrown as IOException and leaves requestPerformer null.
                throw new IOException(e);
            } catch (HttpsException e) {
                Log.d(TAG, "connect", e);
                throw new IOException(e);
            } catch (HLException e) {
                Log.d(TAG, "connect", e);
                throw new IOException(e);
            }
        }
    }

    private void sendData(byte[] data) throws IOException {
        Log.d(TAG, "sendData");
        tryInitConnect();
        try {
            // The length check runs only when the performer reports a positive fixed length. With
            // a fixed length of 10 and an 8-byte body, IOException is thrown before anything is
            // handed over.
            if (requestPerformer.getFixedContentLength() > 0) {
                if (requestPerformer.getFixedContentLength() != data.length) {
                    throw new IOException("Data size not equal FixedContentLength");
                }
            }
            requestPerformer.setHttpsOutputStreamData(data);
            // The buffer is already marked sent by this point, so this sendRequest() goes straight
            // to performing the request.
            sendRequest();
        } catch (RemoteException e) {
            Log.d(TAG, "sendData", e);
            throw new IOException(e);
        } catch (HttpsException e) {
            Log.d(TAG, "sendData", e);
            throw new IOException(e);
        }
    }

    private void sendRequest() throws IOException {
        tryInitConnect();
        // A buffered body not yet sent goes through sendData(), which performs the request itself.
        if (out != null && out.isNotSent()) {
            // getCurrentData() marks the buffer sent before returning it, which keeps the nested
            // sendRequest() from coming back here.
            sendData(out.getCurrentData());
            return;
        }
        try {
            byte[] response = requestPerformer.performHttpsRequest(getRequestMethod());
            done = true;
            // The code is stored on every response. A 404, for example, puts its body in err and
            // gives in an empty stream, which reads as end of stream at once.
            if (isOk((resultCode = requestPerformer.getHttpsResultCode()))) {
                in = new ByteArrayInputStream(response);
                err = null;
            } else {
                in = new ByteArrayInputStream(new byte[0]);
                err = new ByteArrayInputStream(response);
            }
            // Headers are taken only after a successful call, so a failed request leaves the
            // previous headers in place.
            String[] h = requestPerformer.getHttpsResponseHeaders();
            headers = new AvCustomHeaders(h);
        } catch (RemoteException e) {
            Log.d(TAG, "request", e);
            throw new IOException(e);
        } catch (HttpsException e) {
            Log.d(TAG, "request", e);
            throw new IOException(e);
        }
    }

    private boolean isOk(int code) {
        // 200 and 299 count as success, while 199 and 301 do not.
        return code >= 200 && code < 300;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        Log.d(TAG, "getInputStream!");
        // URLConnection's doInput starts as true, so this fails only when a caller turned it off.
        if (!getDoInput()) {
            throw new IOException("setDoInput not called");
        }
        // The first call performs the request; later calls return the same stream until connect()
        // clears done.
        if (!done) {
            sendRequest();
        }
        return in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        Log.d(TAG, "getOutputStream!");
        // URLConnection's doOutput starts as false, so callers must call setDoOutput(true) before
        // writing a body.
        if (!getDoOutput()) {
            throw new IOException("setDoOutput not called");
        }
        // Repeated calls hand back the same buffer, so every write before the send ends up in one
        // body.
        if (out == null) {
            out = new IntByteArrayOutputStream();
        }
        return out;
    }

    /**
     * Both getting a stream and setting a request property may call this, and synchronizing keeps
     * two callers of this method from each building a performer.
     */
    private synchronized void tryInitConnect() throws IOException {
        if (requestPerformer == null) connect();
    }

    /**
     * Used where the overridden method cannot throw IOException; the failure is only logged.
     */
    private synchronized void tryInitConnectQuietly() {
        try {
            tryInitConnect();
        } catch (IOException e) {
            Log.d(TAG, "connect error", e);
        }
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        Log.d(TAG, "getPeerPrincipal");
        if (requestPerformer != null) {
            // The principal is the subject of the performer's trust-anchor certificate. It is null
            // before connect() and when the anchor holds no certificate.
            TrustAnchor anchor = requestPerformer.getTrustAnchor();
            if (anchor != null) {
                X509Certificate anchorCert = anchor.getTrustedCert();
                if (anchorCert != null) return anchorCert.getSubjectX500Principal();
            }
        }
        return null;
    }

    @Override
    public Principal getLocalPrincipal() {
        Log.d(TAG, "getLocalPrincipal");
        return null;
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
        Log.d(TAG, "setHostnameVerifier");
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        Log.d(TAG, "getHostnameVerifier");
        return null;
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        Log.d(TAG, "setSSLSocketFactory");
        super.setSSLSocketFactory(sf);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        Log.d(TAG, "getSSLSocketFactory");
        return super.getSSLSocketFactory();
    }

    @Override
    public int getResponseCode() throws IOException {
        Log.d(TAG, "getResponseCode");
        // Sends the request when none has completed since connect(), as getInputStream() does.
        if (!done) {
            sendRequest();
        }
        // A failed send has already thrown by now, so this is the code of a completed request.
        int c = resultCode;
        Log.d(TAG, "getResponseCode, code=" + c);
        return c;
    }

    @Override
    public String getResponseMessage() throws IOException {
        Log.d(TAG, "getResponseMessage");
        if (!done) {
            sendRequest();
        }
        try {
            // The message is fetched from the performer on each call rather than kept with the
            // response.
            String m = requestPerformer.getHttpsResultMessage();
            Log.d(TAG, "getResponseMessage, msg=" + m);
            return m;
        } catch (RemoteException e) {
            Log.d(TAG, "getResponseMessage", e);
            throw new IOException(e);
        } catch (HttpsException e) {
            Log.d(TAG, "getResponseMessage", e);
            throw new IOException(e);
        }
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        Log.d(TAG, "setFixedLengthStreamingMode(I), contentLength=" + contentLength);
        super.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        Log.d(TAG, "setFixedLengthStreamingMode(L), contentLength=" + contentLength);
        super.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        Log.d(TAG, "getHeaderFieldKey");
        // Before any response the superclass answers. Afterwards n goes straight to
        // AvCustomHeaders with no range check here.
        return headers != null ? headers.getName(n) : super.getHeaderFieldKey(n);
    }

    @Override
    public void setChunkedStreamingMode(int chunklen) {
        Log.d(TAG, "setChunkedStreamingMode");
        super.setChunkedStreamingMode(chunklen);
    }

    @Override
    public String getHeaderField(int n) {
        Log.d(TAG, "getHeaderField");
        return headers != null ? headers.getValue(n) : super.getHeaderField(n);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        Log.d(TAG, "setInstanceFollowRedirects");
        super.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        Log.d(TAG, "getInstanceFollowRedirects");
        return super.getInstanceFollowRedirects();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        Log.d(TAG, "setRequestMethod");
        super.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        Log.d(TAG, "getRequestMethod");
        return super.getRequestMethod();
    }

    @Override
    public long getHeaderFieldDate(String name, long Default) {
        Log.d(TAG, "getHeaderFieldDate");
        return super.getHeaderFieldDate(name, Default);
    }

    @Override
    public Permission getPermission() throws IOException {
        Log.d(TAG, "getPermission");
        return super.getPermission();
    }

    @Override
    public InputStream getErrorStream() {
        Log.d(TAG, "getErrorStream");
        // Null before any response and after a 2xx response.
        return err;
    }

    @Override
    public void setRequestProperty(String key, String value) {
        Log.d(TAG, "setRequestProperty, key=" + key);
        super.setRequestProperty(key, value);
        // Setting the first property also builds the performer, which then copies the timeouts set
        // so far. Timeouts set later reach it through their own setters.
        pushRequestProperty(key, value);
    }

    private void pushRequestProperty(String key, String value) {
        tryInitConnectQuietly();
        // A performer that could not be built is reported by the next request.
        if (requestPerformer == null) return;
        try {
            requestPerformer.setRequestProperty(key, value);
        } catch (RemoteException e) {
            Log.d(TAG, "request", e);
        } catch (HttpsException e) {
            Log.d(TAG, "request", e);
        }
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        Log.d(TAG, "setConnectTimeout");
        super.setConnectTimeout(timeoutMillis);
        // Without a performer only the superclass keeps the value, and connect() reads it from
        // there.
        if (requestPerformer != null) {
            try {
                // For example, 1500 ms is sent as 2 seconds.
                requestPerformer.setConnectTimeout(toSeconds(getConnectTimeout()));
            } catch (RemoteException e) {
                Log.d(TAG, "setConnectTimeout", e);
            } catch (HttpsException e) {
                Log.d(TAG, "setConnectTimeout", e);
            }
        }

    }

    // URLConnection's timeouts are in milliseconds, the performer's in seconds: 0 stays 0 and any
    // other value rounds up.
    private static int toSeconds(int timeoutMillis) {
        // Traced: 2500 ms gives (2500 + 999) / 1000 = 3, and 1000 ms gives 1.
        return (timeoutMillis + 999) / 1000;
    }

    @Override
    public int getConnectTimeout() {
        Log.d(TAG, "getConnectTimeout");
        return super.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        Log.d(TAG, "setReadTimeout");
        // The superclass throws IllegalArgumentException for a negative value, so only values it
        // accepted reach the performer.
        super.setReadTimeout(timeoutMillis);
        if (requestPerformer != null) {
            try {
                requestPerformer.setReadTimeout(toSeconds(timeoutMillis));
            } catch (RemoteException e) {
                Log.d(TAG, "setReadTimeout", e);
            } catch (HttpsException e) {
                Log.d(TAG, "setReadTimeout", e);
            }
        }
    }

    @Override
    public int getReadTimeout() {
        Log.d(TAG, "getReadTimeout");
        return super.getReadTimeout();
    }

    @Override
    public URL getURL() {
        Log.d(TAG, "getURL");
        return super.getURL();
    }

    @Override
    public int getContentLength() {
        Log.d(TAG, "getContentLength");
        return super.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        Log.d(TAG, "getContentLengthLong");
        return super.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        Log.d(TAG, "getContentType");
        return super.getContentType();
    }

    @Override
    public String getContentEncoding() {
        Log.d(TAG, "getContentEncoding");
        return super.getContentEncoding();
    }

    @Override
    public long getExpiration() {
        Log.d(TAG, "getExpiration");
        return super.getExpiration();
    }

    @Override
    public long getDate() {
        Log.d(TAG, "getDate");
        return super.getDate();
    }

    @Override
    public long getLastModified() {
        Log.d(TAG, "getLastModified");
        return super.getLastModified();
    }

    @Override
    public String getHeaderField(String name) {
        Log.d(TAG, "getHeaderField");
        // When a name repeats, the last value wins, and an absent name gives null.
        return headers != null ? headers.getValue(name) : super.getHeaderField(name);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        Log.d(TAG, "getHeaderFields");
        // A fresh map with lower-case keys is built on each call, so changes to it are not seen by
        // this connection.
        return headers != null ? headers.getHeaderFieldMap() : super.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int Default) {
        Log.d(TAG, "getHeaderFieldInt");
        return super.getHeaderFieldInt(name, Default);
    }

    @Override
    public long getHeaderFieldLong(String name, long Default) {
        Log.d(TAG, "getHeaderFieldLong");
        return super.getHeaderFieldLong(name, Default);
    }

    @Override
    public Object getContent() throws IOException {
        Log.d(TAG, "getContent");
        return super.getContent();
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        Log.d(TAG, "getContent[classes]");
        return super.getContent(classes);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void setDoInput(boolean doinput) {
        Log.d(TAG, "setDoInput");
        super.setDoInput(doinput);
    }

    @Override
    public boolean getDoInput() {
        Log.d(TAG, "getDoInput");
        return super.getDoInput();
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        Log.d(TAG, "setDoOutput");
        super.setDoOutput(dooutput);
    }

    @Override
    public boolean getDoOutput() {
        Log.d(TAG, "getDoOutput");
        return super.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        Log.d(TAG, "setAllowUserInteraction");
        super.setAllowUserInteraction(allowuserinteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        Log.d(TAG, "getAllowUserInteraction");
        return super.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean usecaches) {
        Log.d(TAG, "setUseCaches");
        super.setUseCaches(usecaches);
    }

    @Override
    public boolean getUseCaches() {
        Log.d(TAG, "getUseCaches");
        return super.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        Log.d(TAG, "setIfModifiedSince");
        super.setIfModifiedSince(ifmodifiedsince);
    }

    @Override
    public long getIfModifiedSince() {
        Log.d(TAG, "getIfModifiedSince");
        return super.getIfModifiedSince();
    }

    @Override
    public boolean getDefaultUseCaches() {
        Log.d(TAG, "getDefaultUseCaches");
        return super.getDefaultUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultusecaches) {
        Log.d(TAG, "setDefaultUseCaches, defaultusecaches=" + defaultusecaches);
        super.setDefaultUseCaches(defaultusecaches);
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        Log.d(TAG, "addRequestProperty, key=" + field);
        // Recorded in the superclass and pushed to the performer, as setRequestProperty does.
        super.addRequestProperty(field, newValue);
        // A value for a name already set goes to the performer the same way as in
        // setRequestProperty.
        pushRequestProperty(field, newValue);
    }

    @Override
    public String getRequestProperty(String field) {
        Log.d(TAG, "getRequestProperty, key=" + field);
        return super.getRequestProperty(field);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        Log.d(TAG, "getRequestProperties");
        return super.getRequestProperties();
    }

    // Buffers the request body; closing it sends the body together with the request.
    private class IntByteArrayOutputStream extends ByteArrayOutputStream {

        /**
         * Flips to true once and never back. After that getCurrentData() returns null and close()
         * does nothing.
         */
        private boolean sent = false;

        /**
         * Returns the bytes written so far and marks them sent; a second call returns null. Bytes
         * written after that are not sent.
         */
        byte[] getCurrentData() {
            if (!sent) {
                sent = true;
                return toByteArray();
            }
            return null;
        }

        boolean isNotSent() {
            return !sent;
        }

        @Override
        public void close() throws IOException {
            // Marked sent before sending, so the nested sendRequest() does not flush the buffer a
            // second time. A body already sent, by an earlier close() or a flush, is not sent again.
            if (sent) return;
            sent = true;
            // If sendData() throws, sent stays true, so a retried close() returns at once without
            // resending.
            sendData(toByteArray());
            super.close();
        }
    }


}
