package by.peltelin.crypto.config;

/**
 * Compile-time constant, so code guarded by it is fixed when compiled.
 */
public final class CXfg {

	/* Debug: Enable, Disable */
	public static final boolean DEBUG = true;
}
