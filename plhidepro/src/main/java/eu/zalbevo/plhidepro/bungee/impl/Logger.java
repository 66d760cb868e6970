package eu.zalbevo.plhidepro.bungee.impl;

import eu.zalbevo.plhidepro.miscellaneous.DebugLogger;
import eu.zalbevo.plhidepro.miscellaneous.ILogger;

/**
 * Logs to the platform's logger; debug lines only while the debug logger is active, and then also
 * to its file.
 */
public class Logger implements ILogger {

    private final java.util.logging.Logger logger;
    private final DebugLogger debugLogger;

    public Logger(java.util.logging.Logger logger, DebugLogger debugLogger) {
        this.logger = logger;
        this.debugLogger = debugLogger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warning(message);
    }

    @Override
    public void error(String message) {
        logger.severe(message);
    }

    @Override
    public void debug(String message) {
        // With debugging inactive the message is dropped completely: nothing goes to the platform
        // log and nothing goes to the file.
        if (!debugLogger.isActive()) return;
        // The prefix goes only to the platform log. The debug file receives the bare message.
        logger.info("[Debug] " + message);
        debugLogger.log(message);
    }
}
