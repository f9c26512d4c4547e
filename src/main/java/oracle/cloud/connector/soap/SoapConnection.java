/*
 * Connection for the SOAP adapter that supplies its message handler and tracks an open or closed
 * state. It has no session manager (getSessionManager returns null) and reports "SOAP" as the
 * endpoint type whatever operation is asked about.
 */
package oracle.cloud.connector.soap;

import java.util.ArrayList;
import java.util.List;

import oracle.cloud.connector.api.CloudApplicationConnectionFactory;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.api.SessionManager;
import oracle.cloud.connector.impl.AbstractCloudApplicationConnection;

public class SoapConnection extends AbstractCloudApplicationConnection {
    /**
     * Starts false. close() sets it, after which isValid() returns false; nothing in this class
     * reopens the connection.
     */
    private boolean m_closed;
    private CloudApplicationConnectionFactory m_connectionFactory;
    /**
     * Built on the first getMessageHandlers call and reused afterwards; it holds a single
     * SoapAdapterMessageHandler.
     */
    private List<CloudMessageHandler> messageHandlers;

    public SoapConnection(CloudApplicationConnectionFactory connectionFactory) {
        this.m_connectionFactory = connectionFactory;
    }

    public SessionManager getSessionManager() {
        return null;
    }

    public String getEndpointType(String targetOperation) {
        return "SOAP";
    }

    protected List<CloudMessageHandler> getMessageHandlers() {
        if (messageHandlers == null) {
            messageHandlers = new ArrayList<CloudMessageHandler>();
            messageHandlers.add(new SoapAdapterMessageHandler());
        }
        return messageHandlers;
    }

    public void close() {
        m_closed = true;
    }

    public boolean isValid() {
        return !m_closed;
    }
}
