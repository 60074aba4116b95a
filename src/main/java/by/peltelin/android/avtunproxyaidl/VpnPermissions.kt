/*
 * Builds the intents used to ask another package's activity for VPN permission and to return its
 * outcome. getRequestIntent names that activity explicitly, getResultIntent stores a code under
 * one extra key, and getResultCode reads it back.
 */
package by.peltelin.android.avtunproxyaidl

import android.content.ComponentName
import android.content.Intent

class VpnPermissions {
    companion object {
        private const val avtunproxyPackage = "by.peltelin.android.avtunproxy"
        private const val vpnPermissionsActivity = "by.peltelin.android.avtunproxy.VpnPermissionsActivity"

        private const val VPN_PERMISSION_RESULT_CODE = "VPN_PERMISSIONS_RESULT_CODE"
        val VPN_PERMISSION_CODE_GRANTED = 1
        val VPN_PERMISSION_CODE_ALREADY_GRANTED = 2

        fun getRequestIntent(): Intent {
            val intent = Intent()
            intent.component = ComponentName(avtunproxyPackage, vpnPermissionsActivity)
            return intent
        }

        /**
         * Only codes 1 and 2 are stored. Any other value gives an intent with no extra, which
         * getResultCode reports as null.
         */
        fun getResultIntent(code: Int): Intent {
            val intent = Intent()
            if (code == VPN_PERMISSION_CODE_GRANTED) {
                intent.putExtra(VPN_PERMISSION_RESULT_CODE, VPN_PERMISSION_CODE_GRANTED)
            }
            else if (code == VPN_PERMISSION_CODE_ALREADY_GRANTED) {
                intent.putExtra(VPN_PERMISSION_RESULT_CODE, VPN_PERMISSION_CODE_ALREADY_GRANTED)
            }
            return intent
        }

        fun getResultCode(intent: Intent): Int? {
            // The default 0 applies when the extra is absent, so a missing extra and a stored 0
            // both give null.
            val code = intent.getIntExtra(VPN_PERMISSION_RESULT_CODE, 0)

            return if (code == 0) null else code
        }
    }
}
