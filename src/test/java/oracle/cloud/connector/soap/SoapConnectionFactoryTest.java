/*
 * Checks the connection factory's wiring and the version gate for named faults. The gate compares
 * versions number by number, with missing numbers counted as 0.
 */
package oracle.cloud.connector.soap;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.tip.tools.adapters.cloud.soap.SoapCloudAdapterFeatureType;
import oracle.tip.tools.adapters.cloud.soap.SoapCloudUtils;

import org.junit.Test;

public class SoapConnectionFactoryTest {

    @Test
    public void factoryGivesANewSoapConnectionWithOneHandlerUntilClosed() throws Exception {
        SoapConnectionFactory factory = new SoapConnectionFactory();
        Map<String, String> properties = new HashMap<String, String>();
        factory.setConnectionFactoryProperties(properties);
        assertSame(properties, factory.getConnectionFactoryProperties());
        assertEquals(SoapCloudConnector.class.getName(), factory.getCloudConnectorClassName());

        SoapConnection connection = (SoapConnection)factory.getConnection();
        // Each getConnection call gives a new connection. A connection reports the SOAP endpoint
        // type, no session manager and one fixed handler list, and is valid until closed.
        assertNotSame(connection, factory.getConnection());
        assertEquals("SOAP", connection.getEndpointType("anyOperation"));
        assertNull(connection.getSessionManager());
        List<CloudMessageHandler> handlers = connection.getMessageHandlers();
        assertEquals(1, handlers.size());
        assertTrue(handlers.get(0) instanceof SoapAdapterMessageHandler);
        assertSame(handlers, connection.getMessageHandlers());
        assertTrue(connection.isValid());
        connection.close();
        assertFalse(connection.isValid());
    }

    @Test
    public void namedFaultsNeedAPluginVersionAtLeastTheFeatures() {
        SoapCloudAdapterFeatureType feature = SoapCloudAdapterFeatureType.SOAP_ADAPTER_NAMED_FAULT_SUPPORT;
        // null and blank versions fail. "1.9.9" fails at its first number (1 against 2). "2"
        // passes because its missing numbers count as 0 against "2.0.0". "2.10" passes because 10
        // is compared with 0, not as text.
        assertFalse(SoapCloudUtils.isFeatureSupported(feature, null));
        assertFalse(SoapCloudUtils.isFeatureSupported(feature, " "));
        assertFalse(SoapCloudUtils.isFeatureSupported(feature, "1.9.9"));
        assertTrue(SoapCloudUtils.isFeatureSupported(feature, "2.0.0"));
        assertTrue(SoapCloudUtils.isFeatureSupported(feature, "2"));
        assertTrue(SoapCloudUtils.isFeatureSupported(feature, "2.10"));
    }
}
