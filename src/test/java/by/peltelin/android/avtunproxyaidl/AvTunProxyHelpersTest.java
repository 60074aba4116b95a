/*
 * Checks two tunnel-proxy helpers: the intents VpnPermissions builds and reads, and a Parcel round
 * trip of Info.
 */
package by.peltelin.android.avtunproxyaidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvTunProxyHelpersTest {

    @Test
    public void vpnPermissionIntents() {
        // The request intent names the permission activity by explicit component rather than by
        // action.
        Intent request = VpnPermissions.Companion.getRequestIntent();
        assertEquals("by.peltelin.android.avtunproxy", request.getComponent().getPackageName());
        assertEquals("by.peltelin.android.avtunproxy.VpnPermissionsActivity", request.getComponent().getClassName());

        // Result codes 1 and 2 survive the round trip through a result intent, while 7 reads back
        // as null.
        assertEquals(Integer.valueOf(1), VpnPermissions.Companion.getResultCode(VpnPermissions.Companion.getResultIntent(1)));
        assertEquals(Integer.valueOf(2), VpnPermissions.Companion.getResultCode(VpnPermissions.Companion.getResultIntent(2)));
        assertNull(VpnPermissions.Companion.getResultCode(VpnPermissions.Companion.getResultIntent(7)));
    }

    @Test
    public void infoParcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        // The alternating true and false values make any swap in field order show up as a failed
        // assertion.
        new Info(true, false, true, false, true).writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before the written data can be read back.
        parcel.setDataPosition(0);
        Info info = Info.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(info.getStarted());
        assertFalse(info.getVpnPermissionGranted());
        assertTrue(info.getProtected());
        assertFalse(info.getInWhiteList());
        assertTrue(info.getInBlackList());
    }
}
