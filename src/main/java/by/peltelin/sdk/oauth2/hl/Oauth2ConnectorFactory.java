package by.peltelin.sdk.oauth2.hl;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.core.ServiceComponent;

/**
 * Фабрика для создания {@link Oauth2Connector}
 *
 * @see Oauth2Connector
 */
public final class Oauth2ConnectorFactory extends ServiceComponent {

    public static Oauth2ConnectorFactory getInstance(ServiceCrypto service) {
        // Returns a new factory on every call; nothing is cached.
        return new Oauth2ConnectorFactory(service);
    }

    protected Oauth2ConnectorFactory(ServiceCrypto service) {
        super(service);
    }


    /**
     * Создание коннектора
     *
     * @param url базовый URL сервиса
     * @return объект работы с OAuth сервером
     * @throws RemoteException the IPC service failed to create
     */
    public Oauth2Connector create(String url) throws RemoteException {
        // The URL is not checked here. A malformed one fails only when a request assembles it.
        return new Oauth2Connector(getService(), url);
    }
}
