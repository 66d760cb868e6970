package eu.zalbevo.plhidepro.spigot.impl;

import eu.zalbevo.plhidepro.miscellaneous.DebugLogger;

/**
 * The server's logger, with the same logic as the proxy's.
 */
public class Logger extends eu.zalbevo.plhidepro.bungee.impl.Logger {

    /**
     * Adds nothing to the parent. Both loggers are passed straight through.
     */
    public Logger(java.util.logging.Logger logger, DebugLogger debugLogger) {
        super(logger, debugLogger);
    }
}
