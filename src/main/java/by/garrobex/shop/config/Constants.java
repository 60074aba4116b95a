/*
 * Gathers fixed values for reaching the external avtunproxy application (package, remote
 * connection action, URL scheme and its url parameter), the OAuth2 client credentials and return
 * URLs, and the connection and read timeouts.
 */
package by.garrobex.shop.config;

public final class Constants {

    public static final String AVTUNPROXY_PAKCAGE_NAME = "by.peltelin.android.avtunproxy";
    public static final String AVTUNPROXY_REMOTE_CONNECTION = "by.peltelin.android.avtunproxy.REMOTE_CONNECTION";
    public static final String AVTUNPROXY_SCHEME = "avtunproxy";
    public static final String AVTUNPROXY_URL_PARAMETER = "url";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final String RETURN_AUTH_URL = "oauth2://company/application/v1/authorization/";
    public static final String RETURN_SIGN_URL = "oauth2://company/application/v1/signature/";
    public static final int CONNECTION_TIMEOUT = 120;
    public static final int READ_TIMEOUT = 120;

    /**
     * The private constructor prevents instantiation.
     */
    private Constants() {
    }
}
