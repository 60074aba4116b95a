/*
 * Runs the app end to end under Robolectric through ShopHost: launch, the login request
 * MainActivity starts, the redirect back and the info screen. Each test gets a fresh host serving
 * the JSON user in USER and closes it afterwards. The tests cover a good sign-in, token expiry
 * leading to a new login, and an error redirect that stores nothing.
 */
package by.garrobex.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import by.garrobex.shop.app.ShopApp;
import by.garrobex.shop.config.Constants;
import by.garrobex.shop.host.ShopHost;
import by.peltelin.sdk.oauth2.AvOAuthApiClient;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopAppTest {
    /**
     * startSignsInAndShowsTheUser expects these six values back in the order guid, url, name,
     * phone, email and certificate subject, matching InfoFragment's views.
     */
    private static final String USER = "{\"guid\":\"g-42\",\"url\":\"https://shop/u/42\",\"name\":\"Olga\","
            + "\"phone\":\"+375171112233\",\"email\":\"olga@shop\",\"cert\":{\"subjectName\":\"CN=Olga\"}}";
    private ShopHost host;

    @Before
    public void setUp() throws Exception {
        host = new ShopHost(USER);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void startSignsInAndShowsTheUser() throws Exception {
        // The tunnel-proxy binding is already published by the time the activity has launched.
        assertNotNull(ShopApp.getInstance().getService());
        AvOAuthApiClient client = host.takeLoginRequest();
        assertEquals(Constants.CLIENT_ID, client.getClientId());
        assertEquals(Constants.RETURN_AUTH_URL, client.getCallbackUrl());

        // expires_in=0 makes takeRedirect start no countdown, so the token is still set at the
        // final assertion.
        host.redirect(Constants.RETURN_AUTH_URL + "#access_token=" + host.pki.issueToken() + "&expires_in=0");
        assertEquals(Arrays.asList("g-42", "https://shop/u/42", "Olga", "+375171112233", "olga@shop", "CN=Olga"),
                host.infoScreen());
        assertNotNull(ShopApp.getInstance().getAccessToken());
    }

    @Test
    public void tokenExpiryStartsLoginAgain() throws Exception {
        host.login(60);
        assertNotNull(host.infoScreen());

        // With a 60-second token, 59 seconds leave it in place, and 2 more pass the 60000 ms
        // countdown, whose finish clears the token and opens login again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNotNull(ShopApp.getInstance().getAccessToken());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShopApp.getInstance().getAccessToken());
        assertNotNull(host.takeLoginRequest());
    }

    @Test
    public void errorRedirectStoresNoToken() {
        host.takeLoginRequest();
        // An error redirect makes takeRedirect return false, so showContent is not called and no
        // InfoFragment is added.
        host.redirect(Constants.RETURN_AUTH_URL + "?error=access_denied&error_description=Cancelled");
        assertNull(ShopApp.getInstance().getAccessToken());
        assertNull(host.activity.get().getFragmentManager().findFragmentById(android.R.id.content));
    }
}
