/*
 * Platform-neutral logging for the shared code; debug output can be filtered.
 */
package eu.zalbevo.plhidepro.miscellaneous;

public interface ILogger {
    void info(String message);
    void warn(String message);
    void error(String message);
    void debug(String message);
}
