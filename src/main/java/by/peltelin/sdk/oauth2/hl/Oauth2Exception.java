package by.peltelin.sdk.oauth2.hl;

import by.peltelin.crypto.service.hl.HLException;

/**
 * Ошибки OAuth 2.0 авторизации.
 */
public class Oauth2Exception extends HLException {
    /**
     * Ошибка не получено корректного ответа от сервера
     */
    public static final int OAUTH_NO_ANSWER_ERROR = -120;
    /**
     * Получен ответ сервера с описанием ошибки
     */
    public static final int OAUTH_ERROR_RESPONSE_ERROR = -121;
    /**
     * Получен ответ сервера без описания ошибки
     */
    public static final int OAUTH_NO_ERROR_RESPONSE_ERROR = -122;


    /**
     * Конструктор
     *
     * @param code    код ошибки
     * @param message описание ошибки
     */
    public Oauth2Exception(int code, String message) {
        // Codes are negative; this class defines -120 to -122. Oauth2ErrorResponceException always
        // passes -121.
        super(code, message);
    }

    /**
     * Конструктор
     *
     * @param code    код ошибки
     * @param message описание ошибки
     * @param cause   причина ошибки
     */
    public Oauth2Exception(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

    /**
     * Конструктор
     *
     * @param remoteError код ошибки и ее описание
     */
    public Oauth2Exception(ErrorInfo remoteError) {
        super(remoteError);
    }
}
