/*
 * Defines two distinct integer error codes as compile-time companion constants.
 */
package by.peltelin.android.avtunproxyaidl

class Constants {
    companion object {
        const val ERROR_VPN_PERMISSION_NOT_GRANTED = 1
        const val ERROR_HASH = 2
    }
}
