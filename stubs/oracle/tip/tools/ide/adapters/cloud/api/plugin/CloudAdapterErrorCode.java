/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Error codes whose texts lie in CloudAdapterErrorMessages.properties beside this class. */
public enum CloudAdapterErrorCode {
    ERR_REQUIRED_HEADER_MISSING("CLOUD-1001"),
    ERR_NO_CONTENT_TYPE_HEADER("CLOUD-1002"),
    ERR_SOAP_MULTIPART_MSG("CLOUD-1003");

    private final String errorCode;

    CloudAdapterErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle(CloudAdapterErrorCode.class.getPackage().getName() + ".CloudAdapterErrorMessages");
    }

    public String getMessageId() {
        return name();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public static String getLocalizedMessage(ResourceBundle bundle, String messageId, String[] args) {
        return MessageFormat.format(bundle.getString(messageId), (Object[])args);
    }
}
