/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.api;

import java.util.logging.Logger;

/** Writes through java.util.logging ("cloud.adapter"); the level is the setting cloud.adapter.logLevel (INFO). */
public class CloudAdapterLoggingService {
    public enum Level {
        DEBUG, INFO, WARNING, ERROR
    }

    private static final Logger LOG = Logger.getLogger("cloud.adapter");

    public boolean isLevel(Level level) {
        return level.compareTo(Level.valueOf(System.getProperty("cloud.adapter.logLevel", "INFO"))) >= 0;
    }

    public void logDebug(String message) {
        if (isLevel(Level.DEBUG))
            LOG.info("[DEBUG] " + message);
    }

    public void logInfo(String message) {
        if (isLevel(Level.INFO))
            LOG.info(message);
    }

    public void logWarning(String message) {
        if (isLevel(Level.WARNING))
            LOG.warning(message);
    }

    public void logError(String message) {
        LOG.severe(message);
    }

    public void logError(String message, Throwable cause) {
        LOG.log(java.util.logging.Level.SEVERE, message, cause);
    }
}
