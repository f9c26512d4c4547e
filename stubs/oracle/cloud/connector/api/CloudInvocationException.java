/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.api;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

public class CloudInvocationException extends Exception {
    public CloudInvocationException(String message) {
        super(message);
    }

    public CloudInvocationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudInvocationException(Throwable cause) {
        super(cause);
    }

    public CloudInvocationException(ErrorDetail detail) {
        super(detail.getMessage());
    }
}
