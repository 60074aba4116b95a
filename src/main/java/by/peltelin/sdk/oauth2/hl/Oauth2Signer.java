package by.peltelin.sdk.oauth2.hl;

import android.os.RemoteException;
import android.util.Log;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.HLException;
import by.peltelin.crypto.service.hl.HttpsException;
import by.peltelin.crypto.service.hl.HttpsPerformer;
import by.peltelin.crypto.service.hl.HttpsPerformerFactory;
import by.peltelin.crypto.service.hl.MessageDigest;
import by.peltelin.crypto.service.hl.MessageDigestException;
import by.peltelin.crypto.service.hl.MessageDigestFactory;
import by.peltelin.crypto.service.hl.core.ServiceComponent;
import by.peltelin.sdk.oauth2.entities.InitializationResult;
import by.peltelin.sdk.oauth2.entities.SignStatus;

import com.google.gson.Gson;

import io.reactivex.Single;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Объект для работы с PKI сервисом с помощью OAuth 2.0 авторизации.<br>
 * Service method: signByHash, signByDoc, getSignStatus.
 */
public final class Oauth2Signer extends ServiceComponent {
    private static final String TAG = "Oauth2Signer";

    private final String url;
    private int connectTimeout = Oauth2Utils.DEF_CONNECT_TIMEOUT;
    private int readTimeout = Oauth2Utils.DEF_READ_TIMEOUT;
    /**
     * beltHash, hashAlgOid, eventId and returnUrl hold the state of one streaming signature.
     * Nothing is synchronized, so one instance serves one document at a time. Calling
     * initSignByDoc again before finishSignByDoc discards the first digest.
     */
    private MessageDigest beltHash;
    private String hashAlgOid;
    private String eventId;
    private String returnUrl;

    private final String authBearer;

    Oauth2Signer(ServiceCrypto service, String url, String authBearer) throws RemoteException {
        super(service);
        Log.d(TAG, "constructor, url=" + url);
        this.url = url;
        this.authBearer = authBearer;
    }

    /**
     * Асинхронно получить контейнер для проверки статуса выполнения транзакции.<br>
     * Используется для операции ЭЦП хэш-кода документа.<br>
     *
     * @param hash      хэш-код документа
     * @param hashAlgOid алгоритм хеширования
     * @param eventId
     * @param returnUrl URI возврата после ЭЦП в хранилице
     * @return
     */
    public Single<InitializationResult> getSignByHashObservable(final String hash, final String hashAlgOid, final String eventId, final String returnUrl) {
        Log.d(TAG, "Single(getSignByHashObservable, hash=" + hash);
        // The request is sent at subscription, once per subscription.
        return Single.fromCallable(() -> initSignByHash(hash, hashAlgOid, eventId, returnUrl));
    }

    /**
     * Асинхронно получить контейнер для проверки статуса выполнения транзакции.<br>
     * Используется для операции ЭЦП файла с использованием расчета хэш-кода с алгоритмом BELT-HASH.<br>
     *
     * @return
     */
    public Single<InitializationResult> getSignByDocObservable() {
        Log.d(TAG, "Single(finishSignByDoc)");
        // finishSignByDoc runs only at subscription, so every updateSignByDoc must happen before
        // subscribing. A second subscription finds beltHash null and fails with a
        // NullPointerException.
        return Single.fromCallable(() -> finishSignByDoc());
    }

    /**
     * Асинхронно получить статус
     *
     * @param id id полученный из {@link InitializationResult}
     * @return
     */
    public Single<SignStatus> getSignStatusObservable(final String id) {
        Log.d(TAG, "Single(getSignStatus), id=" + id);
        // Each subscription sends a fresh status request, so resubscribing polls again.
        return Single.fromCallable(() -> getSignStatus(id));
    }

    /**
     * Инициировать операцию ЭЦП хэш-кода документа.<br>
     * Операция является асинхронной.
     *
     * @param hash      хэш-код документа
     * @param hashAlgOid алгоритм хеширования
     * @param eventId
     * @param returnUrl URI возврата после ЭЦП в хранилице
     * @return данные, необходимые для получения статуса транзакции
     * @throws HLException           ошибка взаимодействия с сервисом {@link HttpsPerformer}
     * @throws MalformedURLException
     * @throws URISyntaxException
     * @throws RemoteException
     */
    public InitializationResult initSignByHash(final String hash, final String hashAlgOid, final String eventId, final String returnUrl)
            throws MalformedURLException, URISyntaxException, RemoteException, HLException {
        String fUrl = Oauth2Utils.assemble(url, "api/sign/v1");
        Log.d(TAG, "initSignByHash, url=" + fUrl);

        HttpsPerformerFactory factory = HttpsPerformerFactory.getInstance(getService());
        HttpsPerformerFactory.HttpsPerformerBuilder builder = factory.getBuilder();
        builder
                .url(fUrl)
                .authBearer(authBearer)
                .connectionTimeout(connectTimeout)
                .readTimeout(readTimeout)
                .formUrlEncoded(true);

        builder.formStringParameter("hash", hash);
        builder.formStringParameter("hashAlgOid", hashAlgOid);
        // eventId is optional and is left out of the form when null. The other three parameters
        // are always added.
        if (eventId != null)
            builder.formStringParameter("eventId", eventId);
        builder.formStringParameter("returnUrl", returnUrl);

        HttpsPerformer req = builder.build();
        InitializationResult res;

        try {
            String response = req.post();
            Gson gson = new Gson();
            // A null or empty body gives null here instead of an exception.
            res = gson.fromJson(response, InitializationResult.class);
        } finally {
            req.close();
        }
        return res;
    }

    /**
     * Инициировать ЭЦП файла с использованием расчета хэш-кода с алгоритмом BELT-HASH.<br>
     * Данные на ЭЦП потокового типа. Операция является асинхронной.
     *
     * @param hashAlgOid алгоритм хеширования
     * @param eventId
     * @param returnUrl URI возврата после ЭЦП в хранилице
     * @throws MalformedURLException
     * @throws URISyntaxException
     * @throws RemoteException
     * @throws HttpsException
     */
    public void initSignByDoc(final String hashAlgOid, final String eventId, final String returnUrl)
            throws MalformedURLException, URISyntaxException, RemoteException, Oauth2Exception, HttpsException, MessageDigestException {
        Log.d(TAG, "initSignByDoc");

        // A new digest replaces any previous one, so after this call the document must be fed from
        // its first byte.
        this.beltHash = MessageDigestFactory.getInstance(getService()).create(MessageDigestFactory.BELT_MD);

        this.hashAlgOid = hashAlgOid;
        this.eventId = eventId;
        this.returnUrl = returnUrl;
        //Validate
        new URI(this.returnUrl);
    }

    /**
     * Обновить для расчета дайджеста данными потокового типа
     *
     * @param dataPart данные для ЭЦП
     * @throws RemoteException
     * @throws Oauth2Exception
     * @throws MessageDigestException
     */
    public void updateSignByDoc(byte[] dataPart) throws RemoteException, Oauth2Exception, MessageDigestException {
        Log.d(TAG, "updateSignByDoc");
        // Throws NullPointerException when called before initSignByDoc or after finishSignByDoc.
        this.beltHash.update(dataPart);
    }

    /**
     * Обновить для расчета дайджеста данными потокового типа
     *
     * @param dataPart   данные для ЭЦП
     * @param dataOffset смещение данных для ЭЦП
     * @param dataLen    длина данных для ЭЦП
     * @throws RemoteException
     * @throws Oauth2Exception
     * @throws MessageDigestException
     */
    public void updateSignByDoc(byte[] dataPart, int dataOffset, int dataLen) throws RemoteException, Oauth2Exception, MessageDigestException {
        Log.d(TAG, "updateSignByDoc");
        // The precondition is the same as for the single-array form. Offset and length select a
        // slice of dataPart.
        this.beltHash.update(dataPart, dataOffset, dataLen);
    }


    /**
     * Инициировать операцию ЭЦП хэш-кода документа.<br>
     * Используется для операции ЭЦП файла с использованием расчета хэш-кода с алгоритмом BELT-HASH.
     *
     * @return данные, необходимые для получения статуса транзакции
     * @throws HLException           ошибка взаимодействия с сервисом {@link HttpsPerformer}
     * @throws MalformedURLException
     * @throws URISyntaxException
     * @throws RemoteException
     */
    public InitializationResult finishSignByDoc() throws MalformedURLException, URISyntaxException, RemoteException, HLException {
        Log.d(TAG, "finishSignByDoc");
        // The digest is taken before the field is cleared. Clearing it forces a new initSignByDoc
        // for the next document, even if the request below fails.
        byte[] digest = this.beltHash.digest();
        String hash = Hex.bytesToHexString(digest);
        this.beltHash = null;
        // The hex digest goes through the same request as initSignByHash, using the settings saved
        // by initSignByDoc.
        return this.initSignByHash(hash, hashAlgOid, this.eventId, this.returnUrl);
    }

    /**
     * Получить статус выполнения операции ЭЦП
     *
     * @param id id операции, которую нужно проверить
     * @return статус операции ЭЦП
     * @throws HLException
     * @throws MalformedURLException
     * @throws URISyntaxException
     * @throws RemoteException
     */
    public SignStatus getSignStatus(final String id) throws MalformedURLException, URISyntaxException, RemoteException, HLException {
        // The id is appended unescaped, so it must be a single path segment. A null id becomes the
        // text "null".
        String fUrl = Oauth2Utils.assemble(this.url, "api/sign/v1/" + id);
        Log.d(TAG, "getSignStatus, url=" + fUrl);

        HttpsPerformerFactory factory = HttpsPerformerFactory.getInstance(getService());
        HttpsPerformerFactory.HttpsPerformerBuilder builder = factory.getBuilder();
        builder
                .url(fUrl)
                .authBearer(authBearer)
                .connectionTimeout(connectTimeout)
                .readTimeout(readTimeout)
                .formUrlEncoded(true);
        
        HttpsPerformer req = builder.build();
        SignStatus res;

        try {
            // The status is fetched with GET and no form parameters.
            String response = req.get();
            Gson gson = new Gson();
            res = gson.fromJson(response, SignStatus.class);
        } finally {
            req.close();
        }
        return res;
    }

    /**
     * Закрыть синхронное соединение
     *
     * @throws RemoteException if the IPC service failed
     */
    public void close() throws RemoteException {
        //do nothing
    }
}
