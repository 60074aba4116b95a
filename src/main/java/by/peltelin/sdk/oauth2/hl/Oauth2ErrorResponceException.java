package by.peltelin.sdk.oauth2.hl;

import by.peltelin.sdk.oauth2.entities.ErrorResponse;

import com.google.gson.Gson;

/**
 * Ошибка, содержащая ответ сервера с описанием ошибки
 */
public class Oauth2ErrorResponceException extends Oauth2Exception {

    private String errorResponse;

    public Oauth2ErrorResponceException(String errorResponse) {
        super(Oauth2Exception.OAUTH_ERROR_RESPONSE_ERROR, "ErrorResponse received");
        this.errorResponse = errorResponse;
    }

    /**
     * @return содержимое {@link by.peltelin.sdk.oauth2.entities.ErrorResponse} в виде объекта
     */
    public ErrorResponse getErrorResponse() {
        Gson gson = new Gson();
        // The stored text is parsed on every call, so each call returns a new object. Malformed
        // JSON throws Gson's unchecked JsonSyntaxException here, not in the constructor.
        return gson.fromJson(this.errorResponse, ErrorResponse.class);
    }

    /**
     * @return содержимое {@link by.peltelin.sdk.oauth2.entities.ErrorResponse} в виде строки
     */
    public String getErrorResponseAsString() {
        return this.errorResponse;
    }
}
