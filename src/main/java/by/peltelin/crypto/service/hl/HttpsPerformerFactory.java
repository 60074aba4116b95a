/*
 * Collects HTTPS request settings in a builder and then applies them to a new HttpsEngine bound to
 * the crypto service, which build returns as the HttpsPerformer. Builder setters only record
 * values; nothing reaches the engine until build runs. If any transfer step throws, the engine is
 * closed before the exception propagates. The factory hands out a fresh builder per getBuilder
 * call and can also register a URL stream handler factory for the same service.
 */
package by.peltelin.crypto.service.hl;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.core.HttpsEngine;
import by.peltelin.crypto.service.hl.core.ServiceComponent;
import by.peltelin.crypto.service.hl.urlconn.AvURLStreamHandlerFactory;

import java.util.HashMap;
import java.util.Map;

public final class HttpsPerformerFactory extends ServiceComponent {

	public static class HttpsPerformerBuilder extends ServiceComponent {
		private String url;

		private String profileList;

		private HttpsSecurityLevel securityLevel = HttpsSecurityLevel.MAX;

		/**
		 * A negative value means unset: build passes a timeout on only when it is zero or more, so
		 * -1 leaves the engine's own setting untouched and 0 is still sent.
		 */
		private int connectionTimeout = -1;

		private int readTimeout = -1;

		private boolean formUrlEncoded;

		/**
		 * Separate flag so that an explicit false is still sent to the engine; the boolean alone
		 * cannot tell a chosen false from the default.
		 */
		private boolean formUrlEncodedSet = false;

		private String authBearer;

		/**
		 * Set even when the bearer value is null, so a null bearer is still passed to the engine
		 * in build.
		 */
		private boolean authBearerSet = false;

		/**
		 * Created on first use; a repeated name replaces the earlier value, and HashMap order
		 * means parameters reach the engine in no fixed order.
		 */
		private Map<String, String> formParameters = null;

		private Map<String, FileParam> formFileParameters = null;

		private Map<String, String> requestProps = null;

		/**
		 * The array reference is stored as given, so changing the array before build changes what
		 * is sent.
		 */
		private byte[] outputStream = null;

		/**
		 * -1 marks unset; zero is a valid length and is passed on.
		 */
		private long fixedContentLength = -1;

		/**
		 * Holds the engine from the latest build; each build replaces it with a new one.
		 */
		private HttpsEngine engine;

		private HttpsPerformerBuilder(ServiceCrypto service) {
			super(service);
		}

		public HttpsPerformerBuilder url(String url) {
			this.url = url;
			return this;
		}

		public HttpsPerformerBuilder trustProfile(String profileList) {
			this.profileList = profileList;
			return this;
		}

		public HttpsPerformerBuilder securityLevel(HttpsSecurityLevel level) {
			this.securityLevel = level;
			return this;
		}

		public HttpsPerformerBuilder connectionTimeout(int timeout) {
			this.connectionTimeout = timeout;
			return this;
		}

		public HttpsPerformerBuilder readTimeout(int timeout) {
			this.readTimeout = timeout;
			return this;
		}

		public HttpsPerformerBuilder formUrlEncoded(boolean value) {
			this.formUrlEncoded = value;
			formUrlEncodedSet = true;
			return this;
		}

		public HttpsPerformerBuilder authBearer(String value) {
			this.authBearer = value;
			authBearerSet = true;
			return this;
		}

		public HttpsPerformerBuilder formStringParameter(String paramName, String paramValue) {
			if (formParameters == null) {
				formParameters = new HashMap<String, String>();
			}
			formParameters.put(paramName, paramValue);
			return this;
		}

		public HttpsPerformerBuilder formFileParameter(String paramName, String fileName, String contentType,
				byte[] paramValue) {
			if (formFileParameters == null) {
				formFileParameters = new HashMap<String, FileParam>();
			}
			// Wraps file name, content type and bytes in one entry so build can pass all three
			// together.
			formFileParameters.put(paramName, new FileParam(fileName, contentType, paramValue));
			return this;
		}

		public HttpsPerformerBuilder requestProperty(String key, String value) {
			if (requestProps == null) {
				requestProps = new HashMap<String, String>();
			}
			requestProps.put(key, value);
			return this;
		}

		public HttpsPerformerBuilder outputStreamData(byte[] data) {
			this.outputStream = data;
			return this;
		}

		/**
		 * Unlike the other setters this returns nothing, so it cannot be chained.
		 */
		public void fixedContentLength(long fixedContentLength) {
			this.fixedContentLength = fixedContentLength;
		}

		public HttpsPerformer build() throws RemoteException, HLException {
			return initEngine();
		}

		/**
		 * The trust profile opens before any other setting. If it or a later setting throws, build
		 * fails, the new engine is closed and no performer is returned. The security level is
		 * always set and defaults to MAX.
		 */
		private HttpsPerformer initEngine() throws RemoteException, HLException {
			// Created outside the try, so an exception from the engine constructor propagates
			// without a close call.
			engine = new HttpsEngine(getService(), url);
			try {
				if (profileList != null) {
					engine.openTrustProfile(profileList);
				}
				engine.setSecurityLevel(securityLevel);
				if (connectionTimeout >= 0) {
					engine.setConnectTimeout(connectionTimeout);
				}
				if (readTimeout >= 0) {
					engine.setReadTimeout(readTimeout);
				}
				if (formUrlEncodedSet) {
					engine.setFormUrlEncoded(formUrlEncoded);
				}
				if (authBearerSet) {
					engine.setAuthBearer(authBearer);
				}
				if (formParameters != null) {
					// Each value is looked up again by key; the iteration order follows the
					// HashMap, not the order of the setter calls.
					for (String paramName : formParameters.keySet()) {
						engine.setFormStringParameter(paramName, formParameters.get(paramName));
					}
				}
				if (formFileParameters != null) {
					for (String paramName : formFileParameters.keySet()) {
						FileParam fp = formFileParameters.get(paramName);
						engine.setFormFileParameter(paramName, fp.fileName, fp.contentType, fp.paramValue);
					}
				}
				if (requestProps != null) {
					for (String key : requestProps.keySet()) {
						engine.setRequestProperty(key, requestProps.get(key));
					}
				}
				if (outputStream != null) {
					engine.setHttpsOutputStreamData(outputStream);
				}
				if (fixedContentLength >= 0) {
					engine.setFixedContentLength(fixedContentLength);
				}
			} catch (RemoteException | HLException e) {
				engine.close();
				throw e;
			}
			return engine;
		}

	}

	protected HttpsPerformerFactory(ServiceCrypto service) {
		super(service);
	}

	public void registerHttpsURLFactory() {
		AvURLStreamHandlerFactory.getInstance(getService()).register();

	}

	/**
	 * Returns a new builder each time, so settings from one request never carry into another.
	 */
	public HttpsPerformerBuilder getBuilder() {
		return new HttpsPerformerBuilder(getService());
	}

	public static HttpsPerformerFactory getInstance(ServiceCrypto service) {
		return new HttpsPerformerFactory(service);
	}

	/**
	 * Groups the three values of a file form field; the byte array is kept by reference.
	 */
	private static class FileParam {

		String fileName;
		String contentType;
		byte[] paramValue;

		public FileParam(String fileName, String contentType, byte[] paramValue) {
			super();
			this.fileName = fileName;
			this.contentType = contentType;
			this.paramValue = paramValue;
		}
	}
}
