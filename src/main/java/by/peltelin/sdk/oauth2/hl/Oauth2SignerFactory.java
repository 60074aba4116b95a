package by.peltelin.sdk.oauth2.hl;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.core.ServiceComponent;

/**
 * Фабрика для создания {@link Oauth2Signer}
 *
 * @see Oauth2Signer
 */
public final class Oauth2SignerFactory extends ServiceComponent {
    public static Oauth2SignerFactory getInstance(ServiceCrypto service) {
        // Returns a new factory on every call; nothing is cached.
        return new Oauth2SignerFactory(service);
    }

    protected Oauth2SignerFactory(ServiceCrypto service) {
        super(service);
    }


    /**
     * Создание коннектора
     *
     * @param url        базовый URL сервиса
     * @param authBearer
     * @return объект работы с OAuth сервером
     * @throws RemoteException the IPC service failed to create
     */
    public Oauth2Signer create(String url, String authBearer) throws RemoteException {
        // The URL and bearer token are stored unchecked. The same token is sent with every sign
        // and status request this signer makes.
        return new Oauth2Signer(getService(), url, authBearer);
    }
}
