package by.peltelin.sdk.oauth2.hl;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.HLException;
import by.peltelin.crypto.service.hl.HttpsPerformer;
import by.peltelin.crypto.service.hl.HttpsPerformerFactory;
import by.peltelin.crypto.service.hl.core.ServiceComponent;
import by.peltelin.sdk.oauth2.entities.UserResources;

import com.google.gson.Gson;

import io.reactivex.Single;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

/**
 * Объект для работы с PKI сервисом с помощью OAuth 2.0 авторизации.<br>
 * Service method: get resources, revoke authorization.
 */
public final class Oauth2Connector extends ServiceComponent {
    private String url;
    /**
     * There are no setters, so every request uses the defaults from Oauth2Utils.
     */
    private int connectTimeout = Oauth2Utils.DEF_CONNECT_TIMEOUT;
    private int readTimeout = Oauth2Utils.DEF_READ_TIMEOUT;

    Oauth2Connector(ServiceCrypto service, String url) throws RemoteException {
        super(service);
        this.url = url;
    }

    /**
     * Асинхронно получить коллекцию ресурсов сервиса
     *
     * @param accessToken access token
     * @return
     */
    public Single<UserResources> getUserResourcesObservable(final String accessToken) {
        // fromCallable defers the request until subscription and repeats it on each subscription.
        // Checked exceptions reach the subscriber through onError.
        return Single.fromCallable(() -> getUserResources(accessToken));
    }

    /**
     * Асинхронно revoke
     *
     * @param clientId     id рег. приложения
     * @param clientSecret
     * @param accessToken  access token
     * @return
     */
    public Single<Boolean> getRevokeObservable(final String clientId, final String clientSecret, final String accessToken) {
        // As above, nothing is sent until subscription, and each subscription sends the request
        // again.
        return Single.fromCallable(() -> revoke(clientId, clientSecret, accessToken));
    }

    /**
     * Закрыть синхронное соединение
     *
     * @throws RemoteException if the IPC service failed
     */
    public void close() throws RemoteException {
        //do nothing
    }

    /**
     * Получить коллекцию доступных ресурсов
     *
     * @param accessToken access token
     * @return ресурс
     * @throws RemoteException      if the IPC service failed
     * @throws HLException          if the HTTP processing failed
     * @throws MalformedURLException if the URL is invalid
     * @throws URISyntaxException   if the URL cannot be transformed into a valid URI
     */
    public UserResources getUserResources(final String accessToken) throws RemoteException, HLException, MalformedURLException, URISyntaxException {
        // The path is resolved against the base URL. A base URL without a trailing slash loses its
        // last path segment.
        String fUrl = Oauth2Utils.assemble(url, "oauth/resource");


        HttpsPerformerFactory factory = HttpsPerformerFactory.getInstance(getService());
        HttpsPerformerFactory.HttpsPerformerBuilder builder = factory.getBuilder();
        builder
                .url(fUrl)
                .connectionTimeout(connectTimeout)
                .readTimeout(readTimeout)
                .formUrlEncoded(true);

        builder.formStringParameter("access_token", accessToken);

        HttpsPerformer req = builder.build();
        UserResources userResources;

        try {
            String response = req.post();
            Gson gson = new Gson();
            // A null or empty body makes Gson return null rather than throw.
            userResources = gson.fromJson(response, UserResources.class);
        } finally {
            // The performer is closed even when post or parsing throws. Each call releases its own
            // performer here.
            req.close();
        }
        return userResources;
    }

    /**
     * Отозвать разрешения для доступа к ресурсам сервиса
     *
     * @param clientId     id рег. приложения
     * @param clientSecret
     * @param accessToken  токен для доступа к ресурсам сервиса
     * @return
     * @throws RemoteException       if the IPC failed
     * @throws HLException           if the HTTP processing failed
     * @throws MalformedURLException if the URL is invalid
     * @throws URISyntaxException    if the URL cannot be transformed into a valid URI
     */
    public boolean revoke(final String clientId, final String clientSecret, final String accessToken)
            throws RemoteException, HLException, MalformedURLException, URISyntaxException {
        String fUrl = Oauth2Utils.assemble(url, "oauth/revoke");


        HttpsPerformerFactory factory = HttpsPerformerFactory.getInstance(getService());
        HttpsPerformerFactory.HttpsPerformerBuilder builder = factory.getBuilder();
        builder
                .url(fUrl)
                .connectionTimeout(connectTimeout)
                .readTimeout(readTimeout)
                .formUrlEncoded(true);

        builder.formStringParameter("client_id", clientId);
        builder.formStringParameter("client_secret", clientSecret);
        builder.formStringParameter("token", accessToken);

        HttpsPerformer req = builder.build();
        try {
            req.post();
        } finally {
            req.close();
        }

        // Returns true whenever post returns without throwing. The response body is not read, so a
        // failed revoke shows up only as an exception.
        return true;
    }
}
