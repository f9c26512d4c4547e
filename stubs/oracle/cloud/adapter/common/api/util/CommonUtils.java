/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.adapter.common.api.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.adapter.common.EndpointType;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static void logExceptionStack(Level level, Throwable throwable) {
        Logger.getLogger("cloud.adapter").log(level, String.valueOf(throwable), throwable);
    }

    public static boolean isNull(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The host's base URL: the setting cloud.adapter.baseSSLURL (ssl) or cloud.adapter.baseURL; null when unset. */
    public static String getBaseURLs(boolean ssl) {
        return System.getProperty(ssl ? "cloud.adapter.baseSSLURL" : "cloud.adapter.baseURL");
    }

    /** The endpoint of an integration flow: base URL/connection type/flow name/flow version. */
    public static String getEndpointURL(EndpointType endpointType, String connectionType, String flowName,
                                        String flowVersion, boolean ssl) {
        return getBaseURLs(ssl) + "/" + connectionType + "/" + flowName + "/" + flowVersion;
    }
}
