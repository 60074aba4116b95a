/*
 * Turns the redirect that ends an authorization into a result object, read from an Intent's data
 * URI. An error query parameter is checked first. Otherwise the URI fragment is split into
 * key=value pairs, and either an error result or a token result is built, with expires_in parsed
 * as a number. Cases with no usable data give null rather than a result.
 */
package by.peltelin.sdk.oauth2.entities;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

public class AuthorizationResult {

    /**
     * Passed to String.split as regular expressions; the escaped & and = match themselves.
     */
    private static final String SPLITTER_QUERY = "\\&";
    private static final String SPLITTER_PARAM = "\\=";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String STATE = "state";
    private static final String TOKEN_TYPE = "token_type";
    private static final String EXPIRES_IN = "expires_in";
    private static final String SCOPE = "scope";

    /**
     * Set by the five-argument constructor for a granted token, which leaves the error fields
     * null; the two-argument constructor does the reverse.
     */
    private String accessToken;
    /**
     * Holds the expires_in number as sent, or 0 when it is absent or not a number; no current time
     * is added to it.
     */
    private long expireTime;
    private String tokenType;
    private String scope;
    private String state;
    private String error;
    private String errorDescription;

    private AuthorizationResult(String accessToken, long expireTime, String tokenType, String scope, String state) {
        this.accessToken = accessToken;
        this.expireTime = expireTime;
        this.tokenType = tokenType;
        this.scope = scope;
        this.state = state;
    }

    private AuthorizationResult(String error, String errorDescription) {
        this.error = error;
        this.errorDescription = errorDescription;
    }

    /**
     * Returns the access token
     *
     * @return the access token
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Returns the access token expiration time
     *
     * @return the access token expiration time
     */
    public long getExpireTime() {
        return expireTime;
    }

    /**
     * Returns the state
     *
     * @return the state
     */
    public String getState() {
        return state;
    }

    /**
     * Returns the token type
     *
     * @return the token type
     */
    public String getTokenType() {
        return tokenType;
    }

    /**
     * Returns the scope
     *
     * @return the scope
     */
    public String getScope() {
        return scope;
    }

    /**
     * Returns the error
     *
     * @return the error
     */
    public String getError() {
        return error;
    }

    /**
     * Returns the error description
     *
     * @return the error description
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * A null intent or an empty data string gives null; otherwise the data is parsed as a URI and
     * handed to valueOf(Uri).
     */
    public static AuthorizationResult valueOf(Intent intent) {
        if (intent == null) {
            return null;
        }
        String data = intent.getDataString();
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        Uri uri = Uri.parse(data);
        return valueOf(uri);
    }

    public static AuthorizationResult valueOf(Uri uri) {
        // An error sent in the query takes precedence over anything in the fragment, and
        // error_description may be null.
        String error = uri.getQueryParameter("error");
        if (!TextUtils.isEmpty(error)) {
            String errorDescription = uri.getQueryParameter("error_description");
            return new AuthorizationResult(error, errorDescription);
        }
        // Without a query error the result has to come from the fragment, and no fragment means
        // there is nothing to report.
        String fragment = uri.getFragment();
        if (TextUtils.isEmpty(fragment)) {
            return null;
        }
        // Example: access_token=abc&token_type=bearer&expires_in=3600&state=xyz gives a token
        // result with expireTime 3600 and a null scope.
        String[] params = fragment.split(SPLITTER_QUERY);
        error = null;
        String errorDescription = null;
        String token = null;
        String state = null;
        String tokenType = null;
        String expireIn = null;
        String scope = null;
        // Pairs without a value are skipped, unknown keys are ignored, and a key seen twice keeps
        // its last value.
        for (String param : params) {
            Pair<String, String> parameter = getParameter(param);
            if (parameter == null) {
                continue;
            }
            switch (parameter.first) {
                case "error":
                    error = parameter.second;
                    break;
                case "error_description":
                    errorDescription = parameter.second;
                    break;
                case ACCESS_TOKEN:
                    token = parameter.second;
                    break;
                case STATE:
                    state = parameter.second;
                    break;
                case TOKEN_TYPE:
                    tokenType = parameter.second;
                    break;
                case EXPIRES_IN:
                    expireIn = parameter.second;
                    break;
                case SCOPE:
                    scope = parameter.second;
                    break;
            }
        }
        // An error in the fragment wins even when a token came with it.
        if (error != null) {
            return new AuthorizationResult(error, errorDescription);
        }
        // No token, or the literal value cancel, gives null, the same as having no data.
        if (token == null || token.equals("cancel")) {
            return null;
        }
        long expireTime = 0;
        if (expireIn != null) {
            // Long.valueOf throws NumberFormatException on text such as 3600s, and the catch
            // leaves expireTime at 0.
            try {
                expireTime = Long.valueOf(expireIn);
            } catch (Throwable ignored) {
            }
        }
        return new AuthorizationResult(token, expireTime, tokenType, scope, state);
    }

    /**
     * Splits at the first "=", so a value keeps its own "=" (base64 padding, say). "a=" and a part
     * without "=" give null.
     */
    private static Pair<String, String> getParameter(String data) {
        String[] pair = data.split(SPLITTER_PARAM, 2);
        if (pair.length != 2 || pair[1].isEmpty()) {
            return null;
        }
        return new Pair<>(pair[0], pair[1]);
    }

    @Override
    public String toString() {
        return "AuthorizationResult{" +
                "accessToken='" + accessToken + '\'' +
                ", expireTime=" + expireTime +
                ", tokenType='" + tokenType + '\'' +
                ", scope='" + scope + '\'' +
                ", state='" + state + '\'' +
                ", error='" + error + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                '}';
    }

}
