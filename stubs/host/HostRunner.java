/* Stand-in of the adapter runtime: the host runner that starts the plug-in's jobs by hand, the way the runtime would. */
package host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;

import oracle.cloud.connector.api.CloudConnector;
import oracle.cloud.connector.api.CloudEndpoint;
import oracle.cloud.connector.api.CloudEndpointFactory;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.impl.AbstractCloudApplicationConnection;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.soap.BaseSOAPMessageReceiver;
import oracle.cloud.connector.soap.SoapConnectionFactory;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * outbound FOLDER: one call through SoapConnectionFactory's connection (adapter.properties, integration.wsdl,
 * request.xml). inbound FOLDER PORT: SoapCloudConnector's receiver served on loopback (adapter.properties,
 * integration.wsdl and the endpoint WSDL beside it).
 */
public class HostRunner {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        if (args[0].equals("outbound")) {
            outbound(folder);
        } else {
            CloudInvocationContext context = context(folder, new HashMap<String, String>());
            inbound(context, Integer.parseInt(args[2]), null).join();
        }
    }

    /** adapter.properties: the keys under prefix ("connection.", "operation.", "auth.", "context."). */
    public static Map<String, String> section(File folder, String prefix) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(folder, "adapter.properties"))) {
            properties.load(in);
        }
        Map<String, String> section = new HashMap<String, String>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix))
                section.put(key.substring(prefix.length()), properties.getProperty(key));
        }
        return section;
    }

    public static CloudInvocationContext context(File folder, Map<String, String> connectionProperties) throws Exception {
        CloudInvocationContext context =
            new CloudInvocationContext(connectionProperties, section(folder, "operation."), section(folder, "auth."),
                                       CloudAdapterUtil.parseDefinition(new File(folder, "integration.wsdl").toURI().toString(), null));
        for (Map.Entry<String, String> entry : section(folder, "context.").entrySet())
            context.setContextObject(entry.getKey(), entry.getValue());
        return context;
    }

    static void outbound(File folder) throws Exception {
        SoapConnectionFactory factory = new SoapConnectionFactory();
        factory.setConnectionFactoryProperties(section(folder, "connection."));
        AbstractCloudApplicationConnection connection = (AbstractCloudApplicationConnection)factory.getConnection();
        CloudInvocationContext context = context(folder, factory.getConnectionFactoryProperties());
        CloudMessage request;
        try (FileInputStream in = new FileInputStream(new File(folder, "request.xml"))) {
            request = CloudAdapterUtil.toCloudMessage(MessageFactory.newInstance().createMessage(null, in));
        }
        CloudMessage reply = connection.invoke(context, request);
        System.out.println("Reply (or fault):\n" + CloudAdapterUtil.getDomAsString(reply.getMessagePayload(), "UTF-8", true));
        for (String name : new String[] { "errorCode", "enableSessionManagement", "attachmentLocation" })
            System.out.println(name + " = " + context.getContextObject(name));
        connection.close();
    }

    /**
     * Loads the connector by the factory's class name, activates its receiver with an endpoint that stands for the
     * integration flow (by default: the request's payload back, nothing on a ONEWAY flow) and serves it on loopback.
     */
    public static Server inbound(CloudInvocationContext context, int port, CloudEndpoint endpoint) throws Exception {
        SoapConnectionFactory factory = new SoapConnectionFactory();
        CloudConnector connector =
            (CloudConnector)Class.forName(factory.getCloudConnectorClassName()).getDeclaredConstructor().newInstance();
        System.out.println("Loaded " + connector.getCloudConnectorName() + " " + connector.getCloudConnectorVersion());
        CloudEndpoint flow = endpoint != null ? endpoint : request ->
            "ONEWAY".equalsIgnoreCase(context.getCloudOperationProperties().get("targetInvocationStyle")) ? null
            : new CloudMessage(request.getMessagePayload());
        BaseSOAPMessageReceiver[] served = new BaseSOAPMessageReceiver[1];
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(new AbstractHandler() {
            public void handle(String target, Request base, HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
                if (served[0] != null && target.startsWith(served[0].getContextURI())) {
                    base.setHandled(true);
                    try {
                        served[0].service(request, response);
                    } catch (javax.servlet.ServletException e) {
                        throw new IOException(e);
                    }
                }
            }
        });
        server.start();
        String baseURL = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
        System.setProperty("cloud.adapter.baseURL", baseURL);
        System.setProperty("cloud.adapter.baseSSLURL", baseURL);
        BaseSOAPMessageReceiver receiver = (BaseSOAPMessageReceiver)connector.eventListenerActivation(factory, new CloudEndpointFactory() {
            public CloudEndpoint createEndpoint() {
                return flow;
            }

            public CloudInvocationContext getCloudInvocationContext() {
                return context;
            }
        });
        receiver.activation();
        served[0] = receiver;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> connector.eventListenerDeactivation(receiver)));
        System.out.println("WSDL at " + baseURL + receiver.getContextURI() + "/?wsdl");
        return server;
    }
}
