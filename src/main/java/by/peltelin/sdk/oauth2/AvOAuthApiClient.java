/*
 * Describes an authorization request made of a base url, a callback url, a token and a map of
 * query parameters, assembled by the nested Builder and passed to other components as a
 * Parcelable. writeToParcel writes url, callbackUrl, token and then the map, and the parcel
 * constructor has to read them back in that same order. getUrl rebuilds the request address from
 * the base url and the current params. toString masks the token so the object can be logged.
 */
package by.peltelin.sdk.oauth2;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import by.peltelin.sdk.oauth2.entities.AbstractData;

import java.util.HashMap;
import java.util.Map;

/**
 * Основная информация о Client.
 *
 */
public class AvOAuthApiClient extends AbstractData {

    private static final String TAG = "AvOAuthApiClient";

    public static final Parcelable.Creator<AvOAuthApiClient> CREATOR = new Parcelable.Creator<AvOAuthApiClient>() {
        @Override
        public AvOAuthApiClient createFromParcel(Parcel source) {
            Log.d(TAG, "createFromParcel...");
            return new AvOAuthApiClient(source);
        }

        @Override
        public AvOAuthApiClient[] newArray(int size) {
            Log.d(TAG, "newArray...");
            return new AvOAuthApiClient[size];
        }
    };

    /**
     * Keys under which setClientId, setHash and setAuthentication store values in params, read
     * back by the matching getters.
     */
    private static final String CLIENT_ID = "client_id";
    private static final String HASH = "hash";
    private static final String AUTHENTICATION = "authentication";
    private static final String TOKEN = "token";

    private String url;
    private String callbackUrl;
    private String token;
    /**
     * The builder constructor takes the builder's own map rather than a copy, so later set calls
     * on that builder also change this client.
     */
    private Map<String, String> params = new HashMap<>();

    private AvOAuthApiClient(Parcel parcel) {
        Log.d(TAG, "AvOAuthApiClient(parcel)");
        this.url = parcel.readString();
        this.callbackUrl = (String) parcel.readValue(String.class.getClassLoader());
        this.token = (String) parcel.readValue(String.class.getClassLoader());
        // The map is the last item in the parcel and must be read exactly as writeMap wrote it.
        this.params = readMap(parcel);
        Log.d(TAG, "this: " + this.toString());
    }

    public AvOAuthApiClient(Builder builder) {
        Log.d(TAG, "AvOAuthApiClient(builder)");
        this.url = builder.url;
        this.callbackUrl = builder.callbackUrl;
        this.token = builder.token;
        this.params = builder.params;
        Log.d(TAG, "this: " + this.toString());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Log.d(TAG, "writeToParcel, this: " + this.toString());
        dest.writeString(url);
        dest.writeValue(callbackUrl);
        dest.writeValue(token);
        writeMap(dest, params);
    }

    public String get(String param) {
        return params.get(param);
    }

    public String getUrl() {
        // With no params the base url comes back as given, query included; otherwise its query is
        // replaced.
        if (params.isEmpty()) {
            return url;
        } else {
            return mergeParamsToUrl(url, params);
        }
    }

    // Replaces the query part of the url with the given params.
    private String mergeParamsToUrl(final String url, final Map<String, String> params) {
        String urlActual = url;
        String paramsActual;
        int index;
        // A '?' at index 0 does not count as a query start. Example: /auth?a=1 with params {b=2}
        // is cut to /auth and becomes /auth?b=2.
        if ((index = urlActual.indexOf('?')) > 0) {
            urlActual = urlActual.substring(0, index);
        }
        paramsActual = convertParamsToUrl(params);
        return urlActual + paramsActual;
    }

    private static String convertParamsToUrl(final Map<String, String> params) {
        // An empty Uri.Builder renders only the query, such as ?k1=v1&k2=v2, with keys and values
        // percent-encoded and the pairs in HashMap iteration order.
        final Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        String result = builder.build().toString();
        Log.d(TAG, "convertParamsToUrl: " + result);
        return result;
    }

    public String getClientId() {
        return get(CLIENT_ID);
    }

    public String getToken() {
        return token;
    }

    public String getHash() {
        return get(HASH);
    }

    public String getAuthentication() {
        return get(AUTHENTICATION);
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * Returns the live map, so changes to it alter what getUrl and the param getters return.
     */
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        // A set token shows as ***, while param values are printed as stored.
        return "AvOAuthApiClient{" +
                "url='" + url + '\'' +
                ", callbackUrl='" + callbackUrl + '\'' +
                ", token='" + (token == null ? null : "***") + '\'' +
                ", params.size=" + params.size() +
                ", params=" + logParams(params) +
                '}';
    }

    /**
     * Gives [("k"="v"),] with a comma after every pair, and [] for an empty map.
     */
    private static String logParams(final Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (String key : params.keySet()) {
            sb.append("(");
            sb.append("\"").append(key).append("\"");
            sb.append("=");
            sb.append("\"").append(params.get(key)).append("\"");
            sb.append(")").append(",");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Every client built from one Builder shares its params map, because build passes the builder
     * itself to the constructor.
     */
    public static class Builder {

        private String url;
        private String callbackUrl;
        private String token;
        private Map<String, String> params = new HashMap<>();

        public Builder() {
            super();
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setCallbackUrl(String callbackUrl) {
            this.callbackUrl = callbackUrl;
            return this;
        }

        public Builder setClientId(String clientId) {
            return set(CLIENT_ID, clientId);
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setHash(String hash) {
            return set(HASH, hash);
        }

        /**
         * Stores the scope's text, so EMAIL becomes login; a null scope throws
         * NullPointerException.
         */
        public Builder setAuthentication(AvOAuthScope scope) {
            return set(AUTHENTICATION, scope.toString());
        }

        /**
         * Replaces the map and drops values set earlier; later set calls and clients built
         * afterwards use the passed map itself.
         */
        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        /**
         * A repeated name overwrites the earlier value.
         */
        public Builder set(String name, String value) {
            params.put(name, value);
            return this;
        }

        public AvOAuthApiClient build() {
            return new AvOAuthApiClient(this);
        }

        @Override
        public String toString() {
            return "Builder{" +
                    "url='" + url + '\'' +
                    ", callbackUrl='" + callbackUrl + '\'' +
                    ", token='" + token + '\'' +
                    ", params.size=" + params.size() +
                    ", params=" + logParams(params) +
                    '}';
        }
    }
}
