/*
 * Tests the login side of the OAuth SDK. AvOAuth.getIntent packs an AvOAuthApiClient into an
 * Intent aimed at the web activity, and AuthorizationResult.valueOf parses the redirect that comes
 * back. The first test passes the intent through a Parcel and checks the rebuilt authorize URL.
 * The second feeds redirect URIs with values in the fragment or the query, covering success,
 * errors, and inputs that yield no result.
 */
package by.peltelin.sdk.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import by.peltelin.sdk.oauth2.entities.AuthorizationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvOAuthTest {

    @Test
    public void loginIntentCarriesTheClientToTheWebActivity() {
        AvOAuthApiClient client = new AvOAuthApiClient.Builder()
                .setUrl("https://pki.example/oauth/authorize?old=1")
                .setCallbackUrl("oauth2://company/application/v1/authorization/")
                .setClientId("shop")
                .setAuthentication(AvOAuthScope.EMAIL)
                .build();

        Intent intent = AvOAuth.getIntent(client);
        assertEquals("by.peltelin.android.avpcm3.ui.activity.WebActivity", intent.getComponent().getClassName());

        Parcel parcel = Parcel.obtain();
        // Writing the Intent to a Parcel and reading it back forces the extra to be serialized, so
        // the client must survive Parcelable round-tripping.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The class loader must be set before reading the extra, or unparceling may not find the
        // client class.
        received.setExtrasClassLoader(AvOAuthApiClient.class.getClassLoader());
        AvOAuthApiClient sent = received.getParcelableExtra("extra.oauth.client");

        assertEquals("shop", sent.getClientId());
        // The EMAIL scope given to the builder is reported as "login".
        assertEquals("login", sent.getAuthentication());
        assertEquals("oauth2://company/application/v1/authorization/", sent.getCallbackUrl());
        assertNull(sent.getToken());
        Uri url = Uri.parse(sent.getUrl());
        assertEquals("/oauth/authorize", url.getPath());
        // The old query parameter is gone, because the URL is rebuilt with the client's own
        // parameters.
        assertNull(url.getQueryParameter("old"));
        assertEquals("shop", url.getQueryParameter("client_id"));
        assertEquals("login", url.getQueryParameter("authentication"));
    }

    @Test
    public void loginResultFromTheRedirect() {
        AuthorizationResult token = AuthorizationResult.valueOf(new Intent(Intent.ACTION_VIEW,
                Uri.parse("oauth2://company/cb#access_token=YWJj==&token_type=bearer&expires_in=3600&scope=login&state=czE=")));
        assertEquals("YWJj==", token.getAccessToken());
        assertEquals("bearer", token.getTokenType());
        assertEquals(3600, token.getExpireTime());
        assertEquals("login", token.getScope());
        assertEquals("czE=", token.getState());
        assertNull(token.getError());

        AuthorizationResult queryError = AuthorizationResult.valueOf(
                Uri.parse("oauth2://company/cb?error=access_denied&error_description=No#access_token=abc"));
        assertEquals("access_denied", queryError.getError());
        assertEquals("No", queryError.getErrorDescription());
        assertNull(queryError.getAccessToken());

        AuthorizationResult fragmentError = AuthorizationResult.valueOf(
                Uri.parse("oauth2://company/cb#access_token=abc&error=server_error"));
        // An error in the fragment is reported even when a token sits beside it.
        assertEquals("server_error", fragmentError.getError());

        // A token value of cancel, a fragment without access_token, and an Intent with no data all
        // give null.
        assertNull(AuthorizationResult.valueOf(Uri.parse("oauth2://company/cb#access_token=cancel")));
        assertNull(AuthorizationResult.valueOf(Uri.parse("oauth2://company/cb#token_type=bearer")));
        assertNull(AuthorizationResult.valueOf(new Intent()));
        // A non-numeric expires_in gives 0 instead of throwing.
        assertEquals(0, AuthorizationResult.valueOf(
                Uri.parse("oauth2://company/cb#access_token=abc&expires_in=soon")).getExpireTime());
    }
}
