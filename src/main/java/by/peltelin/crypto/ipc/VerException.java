/*
 * Checked exception thrown when the connected service's interface version is too old.
 */
package by.peltelin.crypto.ipc;

public class VerException extends Exception {
    public VerException(String message) {
        super(message);
    }
}
