/*
 * A BleException subtype that lets callers tell write refusals apart from other failures.
 */
package exception;

/**
 * A write refused for its data or for the missing connection.
 */
public class BleDataException extends BleException {

    public BleDataException(String message) {
        super(message);
    }
}
