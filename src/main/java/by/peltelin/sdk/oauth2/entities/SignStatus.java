/*
 * Models the state of a cloud signing process as the server reports it: a status string plus a
 * Response that carries the signature. Each is* predicate compares status against its own fixed
 * literal, so at most one of them is true. All of them are false when status is null or any other
 * text.
 */
package by.peltelin.sdk.oauth2.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Повідомлення про стан процесу складання ЕЦП
 */
public class SignStatus {
    /**
     * Статус підтверджений(Операція виконана успішно)
     */
    private static final String STATUS_SUCCESS = "success";
    /**
     * Ожидание внешних событий
     */
    private static final String STATUS_WAITING = "waiting";
    /**
     * Час процесу закінчився
     */
    private static final String STATUS_TIMEOUT = "timed_out";
    /**
     * Процес скасовано
     */
    private static final String STATUS_CANCELLED = "cancelled";

    @Expose
    @SerializedName("status")
    private String status;


    @Expose
    @SerializedName("response")
    private Response response;

    /**
     * Статус процесу
     *
     * @return
     */
    public String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return Вхідні об'єкти процесу Складання ЕЦП
     */
    public Response getResponse() {
        return response;
    }

    void setResponse(Response response) {
        this.response = response;
    }

    public boolean isReady() {
        // Because the null check comes first, a JSON body without status yields false instead of a
        // NullPointerException. For example, status "waiting" gives isReady false and isWaiting
        // true.
        return status != null && status.equals(STATUS_SUCCESS);
    }

    public boolean isWaiting() {
        return status != null && status.equals(STATUS_WAITING);
    }

    public boolean isTimeout() {
        return status != null && status.equals(STATUS_TIMEOUT);
    }

    public boolean isCancelled() {
        return status != null && status.equals(STATUS_CANCELLED);
    }

    @Override
    public String toString() {
        return "SignStatus{" +
                "status='" + status + '\'' +
                ", response=" + response +
                '}';
    }
}
