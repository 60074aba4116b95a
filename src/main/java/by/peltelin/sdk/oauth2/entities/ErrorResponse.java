package by.peltelin.sdk.oauth2.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Содержит информацию по ошибкам, возвращаемым
 * с помощью редиректа с параметрами.
 *
 */
public class ErrorResponse implements Error {

    /**
     * Возвращает тип ошибки.
     *
     * @return тип ошибки.
     */
    @Override
    public String getError() {
        return error;
    }

    void setError(String error) {
        this.error = error;
    }

    @Expose
    @SerializedName("error")
    private String error;

    /**
     * Возвращает описание ошибки.
     *
     * @return описание ошибки.
     */
    @Override
    public String getErrorDescription() {
        return errorDescription;
    }

    void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    @Expose
    @SerializedName("error_description")
    private String errorDescription;

    /**
     * Возвращает ссылку на описание ошибки.
     *
     * @return ссылка на описание ошибки.
     */
    @Override
    public String getErrorUri() {
        return errorUri;
    }

    void setErrorUri(String errorUri) {
        this.errorUri = errorUri;
    }

    @Expose
    @SerializedName("error_uri")
    private String errorUri;

    @Override
    public String toString() {
        return "ErrorResponse{" +
                "error='" + error + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                ", errorUri='" + errorUri + '\'' +
                '}';
    }
}
