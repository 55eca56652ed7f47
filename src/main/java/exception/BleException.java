/*
 * The checked base of every reason and failure type here; it carries only a message.
 */
package exception;

/**
 * A failed BLE operation, with its message.
 */
public class BleException extends Exception {

    public BleException(String message) {
        super(message);
    }
}
