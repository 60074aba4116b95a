/*
 * Plays the host's part for the shop app under Robolectric: the system that binds the crypto service
 * and tunnel-proxy apps (their stand-ins), the PKI server stand-in at the app's configured URL, and the
 * crypto app's login page, which takes the started login intent, gets a token from the PKI stand-in
 * and sends the redirect back to the app.
 */
package by.garrobex.shop.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import by.garrobex.shop.MainActivity;
import by.garrobex.shop.R;
import by.peltelin.android.avpcm3.CryptoServiceStandIn;
import by.peltelin.android.avtunproxy.TunProxyStandIn;
import by.peltelin.pki.PkiServerStandIn;
import by.peltelin.sdk.oauth2.AvOAuthApiClient;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class ShopHost implements Closeable {
    private static final String WEB_ACTIVITY = "by.peltelin.android.avpcm3.ui.activity.WebActivity";
    private static final int[] INFO_VIEWS = {R.id.text_guid, R.id.text_url, R.id.text_name, R.id.text_phone,
            R.id.text_email, R.id.text_cert};

    public final PkiServerStandIn pki;
    public final ActivityController<MainActivity> activity;
    private final Application application = RuntimeEnvironment.getApplication();

    /** Starts the stand-ins with the given user record, then launches the app. */
    public ShopHost(String userJson) throws IOException {
        pki = new PkiServerStandIn(userJson).start(Uri.parse(application.getString(R.string.pki_url)).getPort());
        new CryptoServiceStandIn(pki.trustProfile()).registerWith(application);
        new TunProxyStandIn().registerWith(application);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The login intent the app started last, or null. */
    public AvOAuthApiClient takeLoginRequest() {
        Intent started = shadowOf(application).getNextStartedActivity();
        if (started == null || !WEB_ACTIVITY.equals(started.getComponent().getClassName())) {
            return null;
        }
        return started.getParcelableExtra("extra.oauth.client");
    }

    /** The login page: signs the user in and redirects to the client's callback with a token. */
    public void login(long expiresIn) {
        AvOAuthApiClient client = takeLoginRequest();
        redirect(client.getCallbackUrl() + "#access_token=" + pki.issueToken() + "&token_type=bearer&expires_in=" + expiresIn);
    }

    public void redirect(String url) {
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the info screen to show the user; returns each view's text, or null if it never does. */
    public List<String> infoScreen() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = activity.get().getFragmentManager().findFragmentById(android.R.id.content);
            View view = fragment != null ? fragment.getView() : null;
            if (view != null && ((TextView) view.findViewById(R.id.text_guid)).length() > 0) {
                List<String> texts = new ArrayList<>();
                for (int id : INFO_VIEWS) {
                    texts.add(((TextView) view.findViewById(id)).getText().toString());
                }
                return texts;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        activity.pause().stop().destroy();
        pki.close();
    }
}
