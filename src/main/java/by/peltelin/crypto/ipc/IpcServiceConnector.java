package by.peltelin.crypto.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Binds the crypto service app by its action and package, and keeps the binding state while
 * handing the connection callbacks on to the given ServiceConnection.
 */
final class IpcServiceConnector implements ServiceConnection {
    public static final int STATE_NOT_BOUND = 0;
    public static final int STATE_BOUND = 1;
    public static final int STATE_CONNECTED = 2;

    private final Context context;
    private final String tag;
    private ServiceConnection connection;
    private int state = STATE_NOT_BOUND;

    IpcServiceConnector(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    /**
     * Returns whether the bind succeeded; the connection is reported later to the given
     * ServiceConnection.
     */
    boolean bindAndConnectToIpcService(ServiceConnection connection, int flags) {
        this.connection = connection;
        Intent intent = new Intent(ServiceCryptoImpl.INTENT_ACTION);
        intent.setPackage(ServiceCryptoImpl.PACKAGE);
        boolean bound = context.bindService(intent, this, flags);
        Log.d(tag, "bindService: " + bound);
        state = bound ? STATE_BOUND : STATE_NOT_BOUND;
        return bound;
    }

    void unbindIpcService() {
        if (state != STATE_NOT_BOUND) {
            context.unbindService(this);
            state = STATE_NOT_BOUND;
        }
    }

    int getState() {
        return state;
    }

    boolean isServiceBound() {
        return state != STATE_NOT_BOUND;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        state = STATE_CONNECTED;
        connection.onServiceConnected(name, service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        state = STATE_BOUND;
        connection.onServiceDisconnected(name);
    }
}
