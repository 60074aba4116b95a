/*
 * Connects to the crypto service and the tunnel-proxy service, and drives sign-in. A login
 * redirect that arrives as an intent stores the access token in ShopApp and starts a countdown to
 * its expiry. Once the crypto service is connected, showContent either opens the login page or
 * shows InfoFragment. showContent does nothing until that connection exists, because InfoFragment
 * reads the service through getServiceCrypto. When the countdown ends, the token is cleared and
 * login starts again.
 */
package by.garrobex.shop;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import by.garrobex.shop.app.ShopApp;
import by.garrobex.shop.config.Constants;
import by.garrobex.shop.fragment.InfoFragment;
import by.garrobex.shop.tasks.CountDownTask;
import by.peltelin.android.avtunproxyaidl.AvTunProxy;
import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.ipc.ServiceCryptoFactory;
import by.peltelin.sdk.oauth2.AvOAuth;
import by.peltelin.sdk.oauth2.AvOAuthApiClient;
import by.peltelin.sdk.oauth2.AvOAuthScope;
import by.peltelin.sdk.oauth2.entities.AuthorizationResult;

/**
 * The launcher: binds the crypto and tunnel-proxy services, signs in through the crypto app's
 * login page, and shows the user's info while the token lasts.
 */
public class MainActivity extends Activity implements ServiceCrypto.CryptoServiceConnection {
    private static final String TAG = "MainActivity";

    private ServiceCrypto serviceCrypto;
    private CountDownTask countDownTask;

    /**
     * Publishes the tunnel-proxy binder to ShopApp as an AvTunProxy while the service is connected
     * and clears it on disconnect, so other code reads the current proxy through ShopApp.
     */
    private final ServiceConnection tunProxyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ShopApp.getInstance().setService(AvTunProxy.Stub.asInterface(binder));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ShopApp.getInstance().setService(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is its own callback, so onServiceConnected below later calls showContent;
        // nothing is shown before that callback.
        ServiceCryptoFactory.getInstance(this).bindService(this);
        Intent tunProxy = new Intent(Constants.AVTUNPROXY_REMOTE_CONNECTION);
        tunProxy.setPackage(Constants.AVTUNPROXY_PAKCAGE_NAME);
        bindService(tunProxy, tunProxyConnection, Context.BIND_AUTO_CREATE);
        // The launch intent may already carry a login redirect; its token is stored now but only
        // shown once the crypto service connects.
        takeRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest redirect.
        setIntent(intent);
        // Only a redirect with a token redraws; an error redirect leaves the screen as it is,
        // which errorRedirectStoresNoToken checks by finding no fragment.
        if (takeRedirect(intent)) {
            showContent();
        }
    }

    /**
     * Stores the token of a login redirect and starts its countdown; an error stores nothing.
     */
    private boolean takeRedirect(Intent intent) {
        AuthorizationResult result = AuthorizationResult.valueOf(intent);
        // A null result and a result carrying an error both store nothing and return false, so the
        // caller shows nothing new.
        if (result == null || result.getError() != null) {
            Log.i(TAG, "no token: " + result);
            return false;
        }
        ShopApp.getInstance().setAccessToken(result.getAccessToken());
        // A new token cancels the previous countdown, so the older timer cannot clear the token
        // just stored.
        if (countDownTask != null) {
            countDownTask.cancel();
        }
        // The expiry is in seconds and is scaled to milliseconds, so expires_in=60 gives a 60000
        // ms countdown ticking every 1000 ms; expires_in=0 starts no countdown and the token stays
        // until replaced.
        if (result.getExpireTime() > 0) {
            countDownTask = new CountDownTask(result.getExpireTime() * 1000, 1000);
            // On expiry the token is cleared first, so showContent takes its login branch and
            // opens the login page again.
            countDownTask.setFinishCountDownListener(() -> {
                ShopApp.getInstance().setAccessToken(null);
                showContent();
            });
            countDownTask.start();
        }
        return true;
    }

    private void showContent() {
        // Without the crypto service InfoFragment cannot load, so this waits for
        // onServiceConnected to call it again.
        if (serviceCrypto == null) {
            return;
        }
        if (ShopApp.getInstance().getAccessToken() == null) {
            // With no token, opens the login page at pki_url plus "oauth/authorize" with this
            // client id and callback URL, asking for certificate authentication; the redirect that
            // comes back is read by takeRedirect.
            AvOAuthApiClient client = new AvOAuthApiClient.Builder()
                    .setUrl(getString(R.string.pki_url) + "oauth/authorize")
                    .setClientId(Constants.CLIENT_ID)
                    .setCallbackUrl(Constants.RETURN_AUTH_URL)
                    .setAuthentication(AvOAuthScope.CERTIFICATE)
                    .build();
            startActivity(AvOAuth.getIntent(client));
        } else {
            // Uses replace rather than add, so repeated sign-ins leave a single InfoFragment in
            // the content view.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new InfoFragment())
                    .commit();
        }
    }

    public ServiceCrypto getServiceCrypto() {
        return serviceCrypto;
    }

    @Override
    public void onServiceConnected(ServiceCrypto serviceCrypto) {
        this.serviceCrypto = serviceCrypto;
        showContent();
    }

    @Override
    public void onServiceDisconnected(ServiceCrypto serviceCrypto) {
        // Until the service reconnects, showContent returns early and nothing is redrawn.
        this.serviceCrypto = null;
    }

    @Override
    protected void onDestroy() {
        // The countdown is cancelled so its listener cannot run showContent on a destroyed
        // activity; then both service bindings are released.
        if (countDownTask != null) {
            countDownTask.cancel();
        }
        if (serviceCrypto != null) {
            serviceCrypto.unbindService();
        }
        unbindService(tunProxyConnection);
        super.onDestroy();
    }
}
