package by.peltelin.android.avtunproxyaidl;

/**
 * The tunnel-proxy app's remote interface; the client holds it and calls none of its methods.
 */
interface AvTunProxy {
}
