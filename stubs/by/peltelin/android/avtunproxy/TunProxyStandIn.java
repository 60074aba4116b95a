/*
 * Stand-in for the tunnel-proxy app (package by.peltelin.android.avtunproxy): its AvTunProxy binder,
 * which declares no calls, registered under Robolectric for the app's REMOTE_CONNECTION bind intent.
 */
package by.peltelin.android.avtunproxy;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import by.peltelin.android.avtunproxyaidl.AvTunProxy;

import org.robolectric.Shadows;

public class TunProxyStandIn extends AvTunProxy.Stub {

    /** Plays the host's part: Robolectric hands this binder to a bind of the app's intent. */
    public TunProxyStandIn registerWith(Application application) {
        Intent intent = new Intent("by.peltelin.android.avtunproxy.REMOTE_CONNECTION");
        intent.setPackage("by.peltelin.android.avtunproxy");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("by.peltelin.android.avtunproxy", "by.peltelin.android.avtunproxy.RemoteService"), this);
        return this;
    }
}
