package eu.zalbevo.plhidepro.api.exceptions;

/**
 * Unchecked, so callers of PlayerManager.getPlHidePlayer need not catch it; call isRegistered
 * first when absence is expected.
 */
public class PlHidePlayerNotFoundException extends RuntimeException {

    public PlHidePlayerNotFoundException() {
        super();
    }

    public PlHidePlayerNotFoundException(String string) {
        super(string);
    }

    public PlHidePlayerNotFoundException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public PlHidePlayerNotFoundException(Throwable throwable) {
        super(throwable);
    }
}
