/*
 * Serves SoapCloudConnector's receiver over HTTP through HostRunner.inbound, with
 * example/inbound's context and an endpoint that stands for the flow. That endpoint counts its
 * calls and returns either the request's payload or the reply a test sets. Tests post SOAP
 * requests and check the status code, the body and the context objects the receiver sets. Two
 * tests activate a receiver directly, without HTTP, to read its expected SOAPAction and to check
 * deactivation.
 */
package oracle.cloud.connector.soap;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import host.HostRunner;

import oracle.cloud.connector.api.CloudEndpoint;
import oracle.cloud.connector.api.CloudEndpointFactory;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The inbound jobs: SoapCloudConnector's receiver, served by the host runner with example/inbound. */
public class SoapAdapterMessageReceiverTest {
    /**
     * A SOAP 1.1 request whose body holds echo in urn:example:echo.
     */
    private static final String REQUEST = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
                                          + "<ex:echo xmlns:ex='urn:example:echo'>Hello</ex:echo></s:Body></s:Envelope>";
    /**
     * The opening of a SOAP 1.2 fault (Receiver code, reason "Broken") left unclosed. Tests append
     * a Detail and the closing tag, or just the closing tag.
     */
    private static final String FAULT12 = "<env:Fault xmlns:env='http://www.w3.org/2003/05/soap-envelope'>"
        + "<env:Code><env:Value>env:Receiver</env:Value></env:Code><env:Reason><env:Text xml:lang='en'>Broken</env:Text></env:Reason>";
    private CloudInvocationContext context;
    private Map<String, String> operation;
    /**
     * true: the endpoint echoes the request. false: it returns reply, which is null until a test
     * sets it.
     */
    private boolean echo = true;
    private CloudMessage reply;
    /**
     * Counts endpoint calls, so rejected requests, which never reach the endpoint, can be told
     * apart from accepted ones.
     */
    private int calls;
    private Server server;
    private String url;

    @Before
    public void setUp() throws Exception {
        context = HostRunner.context(new File("example/inbound"), new HashMap<String, String>());
        operation = context.getCloudOperationProperties();
        // Port 0 picks a free port. HostRunner writes the real address to
        // cloud.adapter.baseSSLURL, which is why url is read only after this call.
        server = HostRunner.inbound(context, 0, request -> {
            calls++;
            return echo ? new CloudMessage(request.getMessagePayload()) : reply;
        });
        url = System.getProperty("cloud.adapter.baseSSLURL") + "/soap/";
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Every post carries the quoted SOAPAction "urn:example:echo". Content-Type is sent only when
     * one is given, so null tests a request that has none.
     */
    private HttpResponse<String> post(String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("SOAPAction", "\"urn:example:echo\"")
            .POST(HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null)
            request.header("Content-Type", contentType);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void publishedWsdlIsTheEndpointWsdlPointedAtThisReceiverWithTheOperationPath() throws Exception {
        // The published WSDL names the EchoEndpoint service, has its address set to this
        // receiver's url and carries the operation's soapAction.
        String wsdl = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "?wsdl")).build(),
                                                      HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(wsdl, wsdl.contains("<service name=\"EchoEndpoint\">"));
        assertTrue(wsdl, wsdl.contains("<soap:address location=\"" + url + "\"/>"));
        assertTrue(wsdl, wsdl.contains("soapAction=\"urn:example:echo\""));
    }

    @Test
    public void requestsWithoutContentTypeOrMultipartAreRejected() throws Exception {
        // No Content-Type gives 400 with this exact text.
        HttpResponse<String> response = post(null, REQUEST);
        assertEquals(400, response.statusCode());
        assertEquals("The request to " + url + " has no Content-Type header.", response.body());
        response = post("multipart/related; boundary=x", REQUEST);
        assertEquals(400, response.statusCode());
        assertTrue(response.body(), response.body().contains("is a multipart message"));
        // A rejection sets enableRejectedMessages to "true", and the next accepted request sets it
        // back to "false". calls staying at 1 shows neither rejected request reached the endpoint.
        assertEquals("true", context.getContextObject("enableRejectedMessages"));
        assertEquals(200, post("text/xml", REQUEST).statusCode());
        assertEquals("false", context.getContextObject("enableRejectedMessages"));
        assertEquals(1, calls);
    }

    @Test
    public void replyGives200AndOneWayGives202() throws Exception {
        HttpResponse<String> response = post("text/xml", REQUEST);
        assertEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().contains("<ex:echo xmlns:ex=\"urn:example:echo\">Hello</ex:echo>"));
        // A oneway style with a null reply gives 202 and an empty body.
        operation.put("targetInvocationStyle", "oneway");
        echo = false;
        response = post("text/xml", REQUEST);
        assertEquals(202, response.statusCode());
        assertEquals("", response.body());
    }

    @Test
    public void soap12FaultReplyGives500AndASoap11Fault() throws Exception {
        echo = false;
        // A SOAP 1.2 fault reply goes back as a SOAP 1.1 fault with status 500: Receiver becomes
        // Server, the Reason text becomes the faultstring and the Detail content becomes detail.
        reply = new CloudMessage(SoapAdapterMessageHandlerTest.xml(FAULT12 + "<env:Detail><ex:InvalidInput xmlns:ex='urn:example:echo'>"
                                                                    + "bad</ex:InvalidInput></env:Detail></env:Fault>"));
        HttpResponse<String> response = post("text/xml", REQUEST);
        assertEquals(500, response.statusCode());
        String body = response.body();
        assertTrue(body, body.contains("http://schemas.xmlsoap.org/soap/envelope/"));
        assertFalse(body, body.contains("http://www.w3.org/2003/05/soap-envelope"));
        assertTrue(body, body.contains(":Server</faultcode><faultstring>Broken</faultstring><detail>"
                                       + "<ex:InvalidInput xmlns:ex=\"urn:example:echo\">bad</ex:InvalidInput></detail>"));

        // With no Detail, the SOAP 1.1 fault gets an empty detail element.
        reply = new CloudMessage(SoapAdapterMessageHandlerTest.xml(FAULT12 + "</env:Fault>"));
        body = post("text/xml", REQUEST).body();
        assertTrue(body, body.contains(":Server</faultcode><faultstring>Broken</faultstring><detail/>"));

        // With jcaTransportEnabled "false", the same fault reply is sent with status 200.
        operation.put("jcaTransportEnabled", "false");
        assertEquals(200, post("text/xml", REQUEST).statusCode());
    }

    @Test
    public void expectedSoapActionComesFromTheOperationPathUnlessDisabled() throws Exception {
        // The expected SOAPAction is read from the operation properties on each call, so changes
        // show without reactivating the receiver.
        SoapAdapterMessageReceiver receiver = activate(request -> null);
        assertEquals("urn:example:echo", receiver.getSOAPAction());
        operation.put("operationPath", "urn:example:other");
        assertEquals("urn:example:other", receiver.getSOAPAction());
        // A blank operation path with validation disabled ("YES" counts) gives null.
        operation.put("operationPath", " ");
        operation.put("disableSoapActionValidation", "YES");
        assertNull(receiver.getSOAPAction());
        operation.put("disableSoapActionValidation", "no");
        // With validation back on and the path still blank, the answer stays null once the WSDL
        // binding operation's extensibility elements are cleared too.
        context.getIntegrationWSDL().getBinding(new javax.xml.namespace.QName("urn:example:echo", "EchoBinding"))
               .getBindingOperation("echo", null, null).getExtensibilityElements().clear();
        assertNull(receiver.getSOAPAction());
    }

    @Test
    public void deactivatedReceiverAnswersNullWithoutCallingTheEndpoint() throws Exception {
        SoapAdapterMessageReceiver receiver = activate(request -> {
            calls++;
            return request;
        });
        // After deactivation, onMessage answers null and the endpoint's counter stays at 0.
        new SoapCloudConnector().eventListenerDeactivation(receiver);
        assertNull(receiver.onMessage(new CloudMessage(SoapAdapterMessageHandlerTest.xml(REQUEST))));
        assertEquals(0, calls);
    }

    /**
     * Activates a receiver with a bare factory, the given endpoint and the shared context, without
     * serving it over HTTP.
     */
    private SoapAdapterMessageReceiver activate(CloudEndpoint endpoint) throws Exception {
        return (SoapAdapterMessageReceiver)new SoapCloudConnector().eventListenerActivation(new SoapConnectionFactory(), new CloudEndpointFactory() {
            public CloudEndpoint createEndpoint() {
                return endpoint;
            }

            public CloudInvocationContext getCloudInvocationContext() {
                return context;
            }
        });
    }
}
