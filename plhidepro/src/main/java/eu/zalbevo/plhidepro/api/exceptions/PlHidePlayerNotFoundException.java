/*
 * Unchecked exception whose four constructors each pass their message and cause straight to
 * RuntimeException, so callers need not catch or declare it.
 */
package eu.zalbevo.plhidepro.api.exceptions;

public class PlHidePlayerNotFoundException extends RuntimeException {

    public PlHidePlayerNotFoundException() {
        super();
    }

    public PlHidePlayerNotFoundException(String message) {
        super(message);
    }

    public PlHidePlayerNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public PlHidePlayerNotFoundException(Throwable cause) {
        super(cause);
    }
}
