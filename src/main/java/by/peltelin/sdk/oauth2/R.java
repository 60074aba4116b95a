package by.peltelin.sdk.oauth2;

/**
 * Класс ресурсов.
 *
 */
public final class R {

    private R() {
    }

}
