/*
 * Holds one process-wide Logger, starting as a LoggerDefault, which setLogger replaces and
 * getLogger hands to every caller.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls.photoview.log;

public final class LogManager {
    private static Logger logger = new LoggerDefault();

    public static void setLogger(final Logger logger) {
        LogManager.logger = logger;
    }

    public static Logger getLogger() {
        return logger;
    }
}
