package by.peltelin.sdk.oauth2.hl;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class Oauth2Utils {
    /**
     * <p>Default connect timeout</p>
     */
    public static final int DEF_CONNECT_TIMEOUT = 120;

    /**
     * <p>Default read timeout</p>
     */
    public static final int DEF_READ_TIMEOUT = 120;

    private Oauth2Utils() {
    }


    public static String assemble(String url, String path) throws MalformedURLException, URISyntaxException {
        URL baseUrl = new URL(url);
        URL fullUrl = new URL(baseUrl, path);
        return fullUrl.toURI().toString();
    }

    /**
     * Парсит nullable String из JSON, обрабатывая null
     *
     * @param dataObj JSON
     * @param key     ключ
     * @return значение данных полученных из JSON
     * @throws JSONException the value for key is not a string
     */
    private static String getJsonNullableString(JSONObject dataObj, String key) throws JSONException {
        String value;
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // yields null.
        if (!dataObj.isNull(key)) {
            value = dataObj.getString(key);
        } else {
            value = null;
        }
        return value;
    }
}
