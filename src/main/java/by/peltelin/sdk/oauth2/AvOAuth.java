/*
 * Builds the explicit Intent that opens a fixed activity in another package and passes it the
 * client description as an extra.
 */
package by.peltelin.sdk.oauth2;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Класс для предсоздания Intent
 *
 */
public class AvOAuth {

    private static final String TAG = "AvOAuth";

    private static final String PACKAGE = "by.peltelin.android.avpcm3";
    private static final String WEB_ACTIVITY = "by.peltelin.android.avpcm3.ui.activity.WebActivity";
    private static final String EXTRA_OAUTH_CLIENT = "extra.oauth.client";

    private AvOAuth() {
    }

    public static Intent getIntent(AvOAuthApiClient client) {
        Log.d(TAG, "getIntent for " + client);
        Intent intent = new Intent();
        // Sets the loader used when this Intent's extras are unparcelled, so the AvOAuthApiClient
        // extra resolves to the class from this loader.
        intent.setExtrasClassLoader(AvOAuthApiClient.class.getClassLoader());
        intent.putExtra(EXTRA_OAUTH_CLIENT, client);
        intent.setComponent(new ComponentName(PACKAGE, WEB_ACTIVITY));
        // From API 21 on, the task keeps its entry in recents after the activity finishes; older
        // releases get FLAG_ACTIVITY_CLEAR_TASK instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

}
