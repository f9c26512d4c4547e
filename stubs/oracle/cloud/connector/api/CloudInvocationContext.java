/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.api;

import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;

/** What the host hands a handler or receiver for one integration: the maps are live, not copies. */
public class CloudInvocationContext {
    private final CloudAdapterLoggingService loggingService = new CloudAdapterLoggingService();
    private final NamespaceManager namespaceManager = new NamespaceManager();
    private final Map<String, Object> contextObjects = new HashMap<String, Object>();
    private final Map<String, String> connectionProperties;
    private final Map<String, String> operationProperties;
    private final Map<String, String> authenticationProperties;
    private final Definition integrationWSDL;

    public CloudInvocationContext(Map<String, String> connectionProperties, Map<String, String> operationProperties,
                                  Map<String, String> authenticationProperties, Definition integrationWSDL) {
        this.connectionProperties = connectionProperties;
        this.operationProperties = operationProperties;
        this.authenticationProperties = authenticationProperties;
        this.integrationWSDL = integrationWSDL;
    }

    public CloudAdapterLoggingService getLoggingService() {
        return loggingService;
    }

    public Map<String, String> getCloudOperationProperties() {
        return operationProperties;
    }

    public Map<String, String> getCloudConnectionProperties() {
        return connectionProperties;
    }

    public AuthenticationManager getAuthenticationManager() {
        return () -> authenticationProperties;
    }

    public NamespaceManager getNamespaceManager() {
        return namespaceManager;
    }

    public void setContextObject(String name, Object value) {
        contextObjects.put(name, value);
    }

    public Object getContextObject(String name) {
        return contextObjects.get(name);
    }

    public Definition getIntegrationWSDL() {
        return integrationWSDL;
    }
}
