/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

public class ErrorDetail {
    private final String message;
    private final String errorCode;

    public ErrorDetail(String message, String errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
