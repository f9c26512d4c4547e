/*
 * Factory that returns a new SoapConnection bound to this factory on each getConnection call,
 * names SoapCloudConnector as its connector class, and holds the property map it is given.
 */
package oracle.cloud.connector.soap;

import java.util.Map;

import oracle.cloud.connector.api.CloudApplicationConnection;
import oracle.cloud.connector.api.CloudApplicationConnectionFactory;
import oracle.cloud.connector.api.CloudConnectorException;

public class SoapConnectionFactory implements CloudApplicationConnectionFactory {

    /**
     * Stored as given, not copied, and returned as is by the getter; it stays null until the
     * setter is called.
     */
    private Map<String, String> m_connectionFactoryProperties;

    public CloudApplicationConnection getConnection() throws CloudConnectorException {

        return new SoapConnection(this);
    }

    public String getCloudConnectorClassName() {
        return SoapCloudConnector.class.getName();
    }

    public void setConnectionFactoryProperties(Map<String, String> connectionFactoryProperties) {
        this.m_connectionFactoryProperties = connectionFactoryProperties;
    }

    public Map<String, String> getConnectionFactoryProperties() {
        return m_connectionFactoryProperties;
    }
}
