package by.peltelin.crypto.service.hl.core;

import android.os.RemoteException;

import by.peltelin.crypto.service.hl.HttpsException;
import by.peltelin.crypto.service.hl.HttpsPerformer;

/**
 *
 * Extension of the {@code HttpsPerformer} interface.
 */
public interface HttpsExtPerformer extends HttpsPerformer {

    /**
     * Sets the connect timeout
     *
     * @param seconds  time in seconds
     *
     * @throws HttpsException if internal error occurred
     * @throws RemoteException if connection error occurred
     */
    void setConnectTimeout(int seconds) throws RemoteException, HttpsException;

    /**
     * Sets the read timeout
     *
     * @param seconds  time in seconds
     *
     * @throws HttpsException if internal error occurred
     * @throws RemoteException if connection error occurred
     */
    void setReadTimeout(int seconds) throws RemoteException, HttpsException;

    /**
     * Sets the "application/x-www-form-urlencoded" mode for form parameters
     *
     * @param value  "application/x-www-form-urlencoded" mode value
     *
     * @throws RemoteException if connection error occurred
     */
    void setFormUrlEncoded(boolean value) throws RemoteException;

    /**
     * Sets the "Authorization" header value
     *
     * @param value  "Authorization" header value
     *
     * @throws HttpsException if internal error occurred
     * @throws RemoteException if connection error occurred
     */
    void setAuthBearer(String value) throws RemoteException, HttpsException;

    /**
     * Sets the string form parameter
     *
     * @param paramName  name of parameter
     * @param paramValue  value of parameter
     *
     * @throws HttpsException if internal error occurred
     * @throws RemoteException if connection error occurred
     */
    void setFormStringParameter(String paramName, String paramValue)
            throws RemoteException, HttpsException;

    /**
     * Sets the binary form parameter
     *
     * @param paramName  name of parameter
     * @param fileName  file name if it is set
     * @param contentType  content type if it is set
     * @param paramValue  value of parameter
     *
     * @throws HttpsException if internal error occurred
     * @throws RemoteException if connection error occurred
     */
    void setFormFileParameter(
            String paramName, String fileName, String contentType, byte[] paramValue)
            throws RemoteException, HttpsException;

    /**
     * Set the value of a request header
     *
     * @param key  property key
     * @param value  property value
     *
     * @throws HttpsException if internal error occurred
     * @throws RemoteException if connection error occurred
     */
    void setRequestProperty(String key, String value) throws RemoteException, HttpsException;

    /**
     * Sets the binary request body
     *
     * @param data  binary request body
     *
     * @throws HttpsException if internal error occurred
     * @throws RemoteException if connection error occurred
     */
    void setHttpsOutputStreamData(byte[] data) throws RemoteException, HttpsException;

    /**
     * Gets the fixed content length.
     *
     * @return fixed content length size
     */
    long getFixedContentLength();

    /**
     * Sets the fixed content length.
     *
     * @param fixedContentLength fixed content length size
     */
    void setFixedContentLength(long fixedContentLength);



}
