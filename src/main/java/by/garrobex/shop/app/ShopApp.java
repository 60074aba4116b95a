/*
 * Holds process-wide state in the Application object, reached through the static getInstance,
 * which returns null until onCreate has run and stored this instance. The proxy service, access
 * token, initialization result and OAuth2 signer are fields that other code sets and reads through
 * accessors.
 */
package by.garrobex.shop.app;

import android.app.Application;
import android.util.Log;

import by.peltelin.android.avtunproxyaidl.AvTunProxy;
import by.peltelin.sdk.oauth2.entities.InitializationResult;
import by.peltelin.sdk.oauth2.hl.Oauth2Signer;

public class ShopApp extends Application {
    private static final String TAG = "ShopApp";

    private static ShopApp instance = null;

    private AvTunProxy service = null;
    private String accessToken = null;
    private InitializationResult initResult = null;
    private Oauth2Signer signer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        instance = this;
    }

    public AvTunProxy getService() { return service; }
    public void setService(AvTunProxy service) { this.service = service; }

    public String getAccessToken() { return accessToken; }
    /**
     * Setting a new token also discards the signer, so getSigner returns null until setSigner is
     * called again after the token change.
     */
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; signer = null;}

    public InitializationResult getInitResult() { return initResult; }
    public void setInitResult(InitializationResult initResult) { this.initResult = initResult; }

    public Oauth2Signer getSigner() { return signer; }
    public void setSigner(Oauth2Signer signer) { this.signer = signer; }

    public static synchronized ShopApp getInstance() {
        return instance;
    }
}
