package by.peltelin.android.avtunproxyaidl;

public final class R {

	private R() {
	}
}
