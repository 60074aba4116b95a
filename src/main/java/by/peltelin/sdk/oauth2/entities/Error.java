package by.peltelin.sdk.oauth2.entities;

/**
 * Интерфейс с полями данных ошибок.
 */
interface Error {

    /**
     * Возвращает тип ошибки.
     *
     * @return тип ошибки.
     */
    String getError();

    /**
     * Возвращает описание ошибки.
     *
     * @return описание ошибки.
     */
    String getErrorDescription();

    /**
     * Возвращает ссылку на описание ошибки.
     *
     * @return ссылка на описание ошибки.
     */
    String getErrorUri();
}
