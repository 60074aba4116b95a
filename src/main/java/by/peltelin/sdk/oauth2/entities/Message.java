/*
 * Gson fills this one field from the "message" key of a response, and toString shows it for
 * logging.
 */
package by.peltelin.sdk.oauth2.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Текст сообщения в ответе сервера
 */
public class Message {
    @Expose
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Message{" +
                "message='" + message + '\'' +
                '}';
    }
}
