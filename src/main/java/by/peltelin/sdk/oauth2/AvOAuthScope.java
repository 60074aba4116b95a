package by.peltelin.sdk.oauth2;

/**
 * Доступные в данный момент указываемые в качетве параметра
 * авторизации аутентификационные методы.
 *
 */
public enum AvOAuthScope {

    /**
     * toString returns these strings, and they are what gets sent; renaming a constant does not
     * change the value.
     */
    PHONE("phone"),
    /**
     * The name is "login" and not "email".
     */
    EMAIL("login"),
    CERTIFICATE("certificate");

    private final String name;

    AvOAuthScope(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

}
