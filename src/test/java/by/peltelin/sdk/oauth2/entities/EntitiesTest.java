/*
 * Checks the OAuth entity classes as Gson reads them from JSON, and for UserResources, again after
 * a Parcel round trip. USER_JSON holds a user reply with nested certificate, issuer, subject and
 * validity objects. The second test covers Logout status, error bodies parsed by
 * Oauth2ErrorResponceException, and SignStatus state.
 */
package by.peltelin.sdk.oauth2.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import by.peltelin.sdk.oauth2.hl.Oauth2ErrorResponceException;

import com.google.gson.Gson;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntitiesTest {

    /**
     * The object is spelled validaty, matching its getter. Its end value is not a date, and
     * getEndDate returns null for it.
     */
    static final String USER_JSON = "{\"success\":true,\"data\":{\"guid\":\"g-1\",\"url\":\"https://u\","
            + "\"name\":\"Ivan\",\"phone\":\"+375\",\"email\":\"i@x.by\",\"cert\":{\"pem\":\"PEM\",\"version\":\"3\","
            + "\"serialNum\":\"10\",\"serialHex\":\"0a\",\"issuerName\":\"CN=CA\","
            + "\"issuer\":{\"C\":\"BY\",\"CN\":\"CA\",\"O\":\"Org\"},\"subjectName\":\"CN=Ivan\","
            + "\"subject\":{\"C\":\"BY\",\"CN\":\"Ivan\",\"O\":\"Shop\"},\"publicKeyAlgorithm\":\"bign\",\"signatureAlgorithm\":\"hbelt\","
            + "\"validaty\":{\"start\":\"2026-01-02T03:04+0000\",\"end\":\"bad\",\"remain\":42}}}}";

    /**
     * Writes the value, rewinds to position 0 so reading starts at the beginning, and rebuilds it
     * with creator; recycle returns the Parcel to the pool.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void userResourcesThroughGsonAndParcel() {
        UserResources parsed = new Gson().fromJson(USER_JSON, UserResources.class);
        // Assertions run on the copy, so every checked field must be parsed by Gson and also
        // carried through the Parcel.
        UserResources copy = roundTrip(parsed, UserResources.CREATOR);

        assertTrue(copy.isSuccess());
        UserData data = copy.getUserData();
        assertEquals("g-1", data.getGuid());
        assertEquals("https://u", data.getUrl());
        assertEquals("Ivan", data.getName());
        assertEquals("+375", data.getPhone());
        assertEquals("i@x.by", data.getEmail());
        Cert cert = data.getCert();
        assertEquals("PEM", cert.getPem());
        assertEquals("0a", cert.getSerialHex());
        assertEquals("CN=Ivan", cert.getSubjectName());
        assertEquals("Org", cert.getIssuer().getO());
        assertEquals("Ivan", cert.getSubject().getCN());
        assertEquals("bign", cert.getPublicKeyAlgorithm());
        assertEquals("hbelt", cert.getSignatureAlgorithm());
        assertEquals(42, cert.getValidaty().getRemain());
        // The start string has minutes and a +0000 offset, and its parse is compared as epoch
        // milliseconds.
        assertEquals(new Date(1767323040000L), cert.getValidaty().getStartDate());
        // An end value that cannot be parsed gives null rather than an exception.
        assertNull(cert.getValidaty().getEndDate());
    }

    @Test
    public void logoutStatusAndServerErrors() {
        Logout logout = new Gson().fromJson("{\"status\":200,\"result\":true,\"message\":{\"message\":\"bye\"}}", Logout.class);
        // With status 200 the logout counts as success, and the text comes from the nested message
        // object.
        assertTrue(logout.isSuccess());
        assertEquals("bye", logout.getMessage());
        // Status 500 with no message gives false and a null message.
        Logout empty = new Gson().fromJson("{\"status\":500}", Logout.class);
        assertFalse(empty.isSuccess());
        assertNull(empty.getMessage());

        // The constructor parses the JSON error body it is given.
        ErrorResponse error = new Oauth2ErrorResponceException(
                "{\"error\":\"invalid_token\",\"error_description\":\"Unknown\",\"error_uri\":\"https://e\"}").getErrorResponse();
        assertEquals("invalid_token", error.getError());
        assertEquals("Unknown", error.getErrorDescription());
        assertEquals("https://e", error.getErrorUri());

        SignStatus status = new Gson().fromJson("{\"status\":\"waiting\"}", SignStatus.class);
        assertTrue(status.isWaiting());
        assertFalse(status.isReady());
    }
}
