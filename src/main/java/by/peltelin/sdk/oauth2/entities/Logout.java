/*
 * Holds the outcome of a user logout, read from the JSON keys status, result and message. The
 * package-private setters mean only code in this package can fill it, and getMessage flattens the
 * nested Message down to its text.
 */
package by.peltelin.sdk.oauth2.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Відповідь виходу користувача
 */
public class Logout {
    @Expose
    @SerializedName("status")
    private int status;

    /**
     * The class has an implicit no-arg constructor, so Gson keeps this false when result is
     * absent, and isSuccess then reports failure.
     */
    @Expose
    @SerializedName("result")
    private boolean result = false;

    @Expose
    @SerializedName("message")
    private Message message;

    /**
     * Код статусу
     *
     * @return
     */
    public int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    public boolean isSuccess() {
        return result;
    }

    void setResult(boolean result) {
        this.result = result;
    }

    /**
     * Вихідна додаткова інформацію про результат операції
     *
     * @return
     */
    public String getMessage() {
        return message != null ? message.getMessage() : null;
    }

    void setMessage(Message message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Logout{" +
                "status=" + status +
                ", result=" + result +
                ", message=" + message +
                '}';
    }
}
