package eu.zalbevo.plhidepro.libs.net.byteflux.libby.logging;

/**
 * The dependency resolution log levels.
 */
public enum LogLevel {

    /**
     * Debug messages.
     */
    DEBUG,

    /**
     * Informational messages.
     */
    INFO,

    /**
     * Warning messages.
     */
    WARN,

    /**
     * Error messages.
     */
    ERROR;
}
