package by.peltelin.crypto.avpcm3.avmngcryptoservice;

public final class R {
	private R() {
	}

}
