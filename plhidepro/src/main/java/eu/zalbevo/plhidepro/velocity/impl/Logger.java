package eu.zalbevo.plhidepro.velocity.impl;

import eu.zalbevo.plhidepro.miscellaneous.DebugLogger;
import eu.zalbevo.plhidepro.miscellaneous.ILogger;

/**
 * Logs to the proxy's slf4j logger; debug lines only while the debug logger is active, and then
 * also to its file.
 */
public class Logger implements ILogger {

    private final org.slf4j.Logger logger;
    private final DebugLogger debugLogger;

    public Logger(org.slf4j.Logger logger, DebugLogger debugLogger) {
        this.logger = logger;
        this.debugLogger = debugLogger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void debug(String message) {
        // Messages are dropped entirely while debug is off. When it is on, the console copy goes
        // out at info level with a [Debug] prefix and the file copy without it.
        if (!debugLogger.isActive()) return;
        logger.info("[Debug] " + message);
        debugLogger.log(message);
    }
}
