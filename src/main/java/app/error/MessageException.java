/*
 * Checked exception that carries only a text message and no cause.
 */
package app.error;

public class MessageException extends Exception {

    public MessageException(String message) {
        super(message);
    }
}
