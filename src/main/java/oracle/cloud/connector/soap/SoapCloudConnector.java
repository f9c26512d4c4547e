/*
 * Connector descriptor that reports fixed name, version and vendor strings and manages the
 * receiver lifecycle. Activation builds a new SoapAdapterMessageReceiver from the factories it is
 * given, and deactivation calls release() on the receiver it is passed.
 */
package oracle.cloud.connector.soap;

import oracle.cloud.connector.api.CloudApplicationConnectionFactory;
import oracle.cloud.connector.api.CloudConnector;
import oracle.cloud.connector.api.CloudEndpointFactory;
import oracle.cloud.connector.api.CloudMessageReceiver;

public class SoapCloudConnector implements CloudConnector {

    public String getCloudConnectorName() {
        return "Oracle Web Service (Soap) Adapter";
    }

    public String getCloudConnectorDescription() {
        return "Web Service (Soap) Adapter";
    }

    public String getCloudConnectorVersion() {
        return "12.1.3.0.0";
    }

    public String getCloudConnectorVendor() {
        return "Oracle";
    }

    public String getCloudConnectorBackendName() {
        return "Soap";
    }

    public String getCloudConnectorBackendVersions() {
        return "1.0.0.0";
    }

    public String getCloudConnectorBackendVendor() {
        return "Oracle";
    }

    public CloudMessageReceiver eventListenerActivation(CloudApplicationConnectionFactory cloudApplicationConnectionFactory,
                                                        CloudEndpointFactory cloudEndpointFactory) throws Exception {
        // Each activation returns a new receiver. That receiver's constructor creates its endpoint
        // at once, so factory failures surface here.
        return new SoapAdapterMessageReceiver(cloudApplicationConnectionFactory,
                                              cloudEndpointFactory);

    }

    public void eventListenerDeactivation(CloudMessageReceiver cloudMessageReceiver) {
        // For a SoapAdapterMessageReceiver this only marks the receiver released, so later
        // onMessage calls return null.
        cloudMessageReceiver.release();
    }
}
