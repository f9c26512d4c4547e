/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.api;

public interface CloudConnector {
    String getCloudConnectorName();

    String getCloudConnectorDescription();

    String getCloudConnectorVersion();

    String getCloudConnectorVendor();

    String getCloudConnectorBackendName();

    String getCloudConnectorBackendVersions();

    String getCloudConnectorBackendVendor();

    CloudMessageReceiver eventListenerActivation(CloudApplicationConnectionFactory connectionFactory,
                                                 CloudEndpointFactory endpointFactory) throws Exception;

    void eventListenerDeactivation(CloudMessageReceiver receiver);
}
