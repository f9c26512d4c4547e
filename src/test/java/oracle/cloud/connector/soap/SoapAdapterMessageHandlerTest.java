/*
 * Drives the outbound path through the connection's own message handler, with a context built by
 * HostRunner from example/outbound's adapter.properties and integration.wsdl. setUp shares one
 * connection-property map between the factory and the context, so a test's put or remove is seen
 * by the handler on its next call. The operation map and context objects are changed the same way.
 * Each test then calls handleRequestMessage or handleErrorMessage and reads the result from the
 * message's headers, the operation map or the context. WARNING records of the "cloud.adapter"
 * logger are gathered so tests can count them. The last test runs a full invoke against a local
 * HTTP server.
 */
package oracle.cloud.connector.soap;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.namespace.QName;

import com.sun.net.httpserver.HttpServer;

import host.HostRunner;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.soap.BinaryElementPathInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The outbound jobs through the connection's own handler, with the host's context of example/outbound. */
public class SoapAdapterMessageHandlerTest {
    /**
     * WS-Addressing namespace. header() puts every SOAP-target header into it under the prefix
     * wsa, and the asynchronous test expects the ReplyTo header the handler adds to be in it too.
     */
    private static final String WSA = "http://www.w3.org/2005/08/addressing";
    /**
     * Only WARNING messages land here. JUnit makes a new test instance per test method, so each
     * test starts with an empty list.
     */
    private final List<String> warnings = new ArrayList<String>();
    /**
     * Attached in setUp and removed in tearDown. If it were left on the shared logger, handlers
     * from earlier test instances would keep filling their own lists.
     */
    private final Handler logCapture = new Handler() {
        public void publish(LogRecord record) {
            // Compared by identity, so only records at exactly WARNING are kept; SEVERE and INFO
            // records are dropped.
            if (record.getLevel() == java.util.logging.Level.WARNING)
                warnings.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    /**
     * Kept so the last test can call invoke on the whole connection rather than only its handler.
     */
    private SoapConnection connection;
    private CloudMessageHandler handler;
    /**
     * The very map the factory holds (the factory test asserts getConnectionFactoryProperties
     * returns the map it was given), and setUp passes it to the context as well.
     */
    private Map<String, String> connectionProperties;
    private CloudInvocationContext context;
    /**
     * The context's own operation map. Tests put inputs here and read back the endpointURL and
     * operationPath values the handler writes.
     */
    private Map<String, String> operation;
    private CloudMessage message;

    @Before
    public void setUp() throws Exception {
        // Added before the connection is built, so warnings logged during setup are counted as
        // well.
        Logger.getLogger("cloud.adapter").addHandler(logCapture);
        SoapConnectionFactory factory = new SoapConnectionFactory();
        // section keeps only the "connection." keys and strips that prefix, so
        // "connection.security" becomes "security".
        factory.setConnectionFactoryProperties(HostRunner.section(new File("example/outbound"), "connection."));
        connection = (SoapConnection)factory.getConnection();
        // The factory test asserts there is exactly one handler.
        handler = connection.getMessageHandlers().get(0);
        connectionProperties = factory.getConnectionFactoryProperties();
        context = HostRunner.context(new File("example/outbound"), connectionProperties);
        operation = context.getCloudOperationProperties();
        // Parsed namespace-aware, so the payload's root is echo in urn:example:echo.
        message = new CloudMessage(xml("<ex:echo xmlns:ex='urn:example:echo'>Hello</ex:echo>"));
    }

    @After
    public void tearDown() {
        Logger.getLogger("cloud.adapter").removeHandler(logCapture);
        // Two tests set this system property. Clearing it keeps the asynchronous test's first
        // call, which needs the property unset, from depending on test order.
        System.clearProperty("cloud.adapter.baseSSLURL");
    }

    /**
     * Namespace awareness is needed so getLocalName and getNamespaceURI are filled in. It is
     * static so the receiver test can build fault payloads with it.
     */
    static Element xml(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    private static MessageHeader header(String name, String value, MessageHeader.TARGET target) {
        // SOAP-target headers get a qualified name, and any other target gets an unqualified one;
        // for example, ("Authorization", "Basic old", PROTOCOL) becomes QName("Authorization").
        return new MessageHeader(target == MessageHeader.TARGET.SOAP ? new QName(WSA, name, "wsa") : new QName(name), value, target);
    }

    /**
     * The match is case-sensitive, so it returns every header whose name equals the argument
     * exactly, possibly none.
     */
    private List<MessageHeader> named(List<MessageHeader> headers, String name) {
        List<MessageHeader> found = new ArrayList<MessageHeader>();
        for (MessageHeader header : headers) {
            if (header.getHeaderName().equals(name))
                found.add(header);
        }
        return found;
    }

    private MessageHeader only(List<MessageHeader> headers, String name) {
        List<MessageHeader> found = named(headers, name);
        // The name is the assertion's message, so a failure shows which header was missing or
        // repeated.
        assertEquals(name, 1, found.size());
        return found.get(0);
    }

    /**
     * Basic scheme: the Base64 of the UTF-8 bytes of "user:password", so it can be compared with
     * the Authorization value the handler builds.
     */
    private String basic(String userPassword) {
        return "Basic " + java.util.Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * With security "none", a headerless message gives false and no warning. Once an Authorization
     * header is present, the call returns true, leaves that single header untouched and logs one
     * warning.
     */
    @Test
    public void noSecurityAddsNothingAndWarnsAboutAnAuthorizationHeaderAlreadyThere() throws Exception {
        connectionProperties.put("security", "none");
        assertFalse(handler.handleRequestMessage(context, message));
        assertTrue(warnings.isEmpty());
        message.addMessageHeader(header("Authorization", "Basic old", MessageHeader.TARGET.PROTOCOL));
        assertTrue(handler.handleRequestMessage(context, message));
        assertEquals(1, message.getHeaders().size());
        assertEquals("Basic old", message.getHeaders().get(0).getValue());
        assertEquals(1, warnings.size());
    }

    @Test
    public void noPolicyWarnsAndAddsNoHeader() throws Exception {
        // With no security key at all, the call returns false and logs one warning.
        connectionProperties.remove("security");
        assertFalse(handler.handleRequestMessage(context, message));
        assertEquals(1, warnings.size());
    }

    @Test
    public void httpTokenPolicyReplacesTheAuthorizationHeaderWithBasicCredentials() throws Exception {
        connectionProperties.put("security", "oracle/wss_http_token_client_policy");
        // Added in lower case. Since only() matches names exactly, finding a single
        // "Authorization" and only one header in total shows the old one was replaced rather than
        // kept beside the new one.
        message.addMessageHeader(header("authorization", "Basic old", MessageHeader.TARGET.PROTOCOL));
        handler.handleRequestMessage(context, message);
        MessageHeader authorization = only(message.getHeaders(), "Authorization");
        assertEquals(MessageHeader.TARGET.PROTOCOL, authorization.getTarget());
        assertEquals(basic("alice:secret"), authorization.getValue());
        assertEquals(1, message.getHeaders().size());
    }

    /**
     * Besides Basic credentials, this policy adds a Security header whose Timestamp runs one hour;
     * for example, Created 10:00:00.000Z gives Expires 11:00:00.000Z.
     */
    @Test
    public void httpTokenOverSslAddsBasicCredentialsAndATimestampExpiringAnHourLater() throws Exception {
        connectionProperties.put("security", "oracle/wss_http_token_over_ssl_client_policy");
        handler.handleRequestMessage(context, message);
        assertEquals(basic("alice:secret"), only(message.getHeaders(), "Authorization").getValue());
        MessageHeader timestamp = only(only(message.getHeaders(), "Security").getChildren(), "Timestamp");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The Z in the pattern is a quoted literal, so the time zone is set to GMT for the values
        // to be read as UTC.
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        long created = format.parse(only(timestamp.getChildren(), "Created").getValue()).getTime();
        long expires = format.parse(only(timestamp.getChildren(), "Expires").getValue()).getTime();
        // Milliseconds are divided down to seconds, so the check is 3600 seconds between Created
        // and Expires.
        assertEquals(3600, (expires - created) / 1000);
    }

    @Test
    public void otherPoliciesAddAUsernameTokenWhoseOptionalPartsCanBeLeftOut() throws Exception {
        // The example's default security key is left as is. The handler then adds a Security
        // header holding a UsernameToken with Username, Password, Nonce and Created, plus a
        // Timestamp beside it.
        handler.handleRequestMessage(context, message);
        MessageHeader security = only(message.getHeaders(), "Security");
        MessageHeader token = only(security.getChildren(), "UsernameToken");
        assertEquals("alice", only(token.getChildren(), "Username").getValue());
        assertEquals("secret", only(token.getChildren(), "Password").getValue());
        only(token.getChildren(), "Nonce");
        only(token.getChildren(), "Created");
        only(security.getChildren(), "Timestamp");

        // Two context objects drop Nonce and Created from the token, and the connection property
        // drops the Timestamp.
        context.setContextObject("ignoreNonce", "true");
        context.setContextObject("ignoreCreated", "true");
        connectionProperties.put("suppressTimestampForRequest", "true");
        // A fresh message on the same payload keeps the first call's Security header from staying,
        // which would make only() find two.
        message = new CloudMessage(message.getMessagePayload());
        handler.handleRequestMessage(context, message);
        security = only(message.getHeaders(), "Security");
        token = only(security.getChildren(), "UsernameToken");
        assertEquals(2, token.getChildren().size());
        assertTrue(named(security.getChildren(), "Timestamp").isEmpty());
    }

    @Test
    public void asynchronousRequestCarriesReplyToActionAndMessageID() throws Exception {
        // These callback keys make the request asynchronous. With no cloud.adapter.baseSSLURL set,
        // the handler throws an error whose message mentions the base url.
        operation.put("callbackOperation", "onResult");
        operation.put("callbackFlowName", "RESULTS");
        operation.put("callbackFlowVersion", "01.00.0000");
        try {
            handler.handleRequestMessage(context, message);
            fail("no base URL");
        } catch (CloudInvocationException expected) {
            assertTrue(expected.getMessage().contains("base url"));
        }
        System.setProperty("cloud.adapter.baseSSLURL", "https://host.example:7002");
        message = new CloudMessage(message.getMessagePayload());
        handler.handleRequestMessage(context, message);
        MessageHeader replyTo = only(message.getHeaders(), "ReplyTo");
        assertEquals(WSA, replyTo.getQName().getNamespaceURI());
        // The address is the base URL, then "/soap/", the flow name, and only the first dotted
        // part of the flow version: "01.00.0000" gives "01".
        assertEquals("https://host.example:7002/soap/RESULTS/01/", only(replyTo.getChildren(), "Address").getValue());
        assertEquals("urn:example:echo", only(message.getHeaders(), "Action").getValue());
        assertFalse(only(message.getHeaders(), "MessageID").getValue().isEmpty());

        // Without the flow name, the same setup fails with a message about the integration flow.
        operation.remove("callbackFlowName");
        try {
            handler.handleRequestMessage(context, new CloudMessage(message.getMessagePayload()));
            fail("no flow name");
        } catch (CloudInvocationException expected) {
            assertTrue(expected.getMessage().contains("integration flow"));
        }
    }

    @Test
    public void callbackInvokeTakesItsAddressAndActionFromTheRequestHeaders() throws Exception {
        // With inbound async enabled and a target WSDL URL set, the handler takes the callback
        // address from ReplyTo/Address and the action from Action. It writes them to endpointURL
        // and operationPath and removes both headers from the message.
        operation.put("inboundAsyncEnabled", "true");
        connectionProperties.put("targetWSDLURL", "http://127.0.0.1:8080/soap/?wsdl");
        MessageHeader replyTo = header("ReplyTo", null, MessageHeader.TARGET.SOAP);
        replyTo.addChild(header("Address", "http://caller.example/callback", MessageHeader.TARGET.SOAP));
        message.addMessageHeader(replyTo);
        message.addMessageHeader(header("Action", "urn:example:onResult", MessageHeader.TARGET.SOAP));
        handler.handleRequestMessage(context, message);
        assertEquals("http://caller.example/callback", operation.get("endpointURL"));
        assertEquals("urn:example:onResult", operation.get("operationPath"));
        assertTrue(named(message.getHeaders(), "ReplyTo").isEmpty());
        assertTrue(named(message.getHeaders(), "Action").isEmpty());

        try {
            handler.handleRequestMessage(context, new CloudMessage(message.getMessagePayload()));
            fail("no ReplyTo address");
        } catch (CloudInvocationException expected) {
            // A message without ReplyTo fails with this exact text.
            assertEquals("The required header ReplyTo -->Address is missing from the request message.", expected.getMessage());
        }
    }

    @Test
    public void dynamicInvokeTakesEndpointActionAndCredentialsFromTheContextElseResets() throws Exception {
        // With dynamic invoke and no context overrides, endpointURL comes from the connection's
        // endpointURL and operationPath from actualOperationPath.
        operation.put("dynamicInvokeEnabled", "true");
        operation.put("actualOperationPath", "urn:example:actual");
        connectionProperties.put("endpointURL", "http://connection.example/echo");
        handler.handleRequestMessage(context, message);
        assertEquals("http://connection.example/echo", operation.get("endpointURL"));
        assertEquals("urn:example:actual", operation.get("operationPath"));

        // Context objects EndpointURI and SoapAction override both values. Username and Password
        // replace the credentials in the UsernameToken.
        context.setContextObject("EndpointURI", "http://dynamic.example/echo");
        context.setContextObject("SoapAction", "urn:example:dynamic");
        context.setContextObject("Username", "bob");
        context.setContextObject("Password", "hidden");
        message = new CloudMessage(message.getMessagePayload());
        handler.handleRequestMessage(context, message);
        assertEquals("http://dynamic.example/echo", operation.get("endpointURL"));
        assertEquals("urn:example:dynamic", operation.get("operationPath"));
        MessageHeader token = only(only(message.getHeaders(), "Security").getChildren(), "UsernameToken");
        assertEquals("bob", only(token.getChildren(), "Username").getValue());
        assertEquals("hidden", only(token.getChildren(), "Password").getValue());

        // Under the basic-auth policy, the context's credentials give a Basic header. A ready
        // Authorization context object is used word for word instead.
        connectionProperties.put("security", "oracle/http_basic_auth_over_ssl_client_policy");
        message = new CloudMessage(message.getMessagePayload());
        handler.handleRequestMessage(context, message);
        assertEquals(basic("bob:hidden"), only(message.getHeaders(), "Authorization").getValue());
        context.setContextObject("Authorization", "Basic given");
        message = new CloudMessage(message.getMessagePayload());
        handler.handleRequestMessage(context, message);
        assertEquals("Basic given", only(message.getHeaders(), "Authorization").getValue());
    }

    @Test
    public void cookieHeadersInTheIntegrationWsdlTurnOnSessionManagement() throws Exception {
        // example/outbound's integration WSDL makes the handler set enableSessionManagement to
        // Boolean true. With example/inbound's WSDL, the handler leaves it unset.
        handler.handleRequestMessage(context, message);
        assertEquals(true, context.getContextObject("enableSessionManagement"));
        CloudInvocationContext plain = HostRunner.context(new File("example/inbound"), connectionProperties);
        handler.handleRequestMessage(plain, message);
        assertNull(plain.getContextObject("enableSessionManagement"));
    }

    @Test
    public void attachmentXpathGivesTheAttachmentLocation() throws Exception {
        // The XPath comes back as a BinaryElementPathInfo under attachmentLocation, listed under
        // the key GenericRequest.
        operation.put("attachmentXpathInfo", "/ex:echo/ex:file");
        handler.handleRequestMessage(context, message);
        BinaryElementPathInfo location = (BinaryElementPathInfo)context.getContextObject("attachmentLocation");
        assertEquals(List.of("/ex:echo/ex:file"), location.getXpaths().get("GenericRequest"));
    }

    @Test
    public void namedFaultSetsPrefixAndFaultNameOnlyFromTheSupportingVersion() throws Exception {
        CloudMessage fault = new CloudMessage(xml("<ex:InvalidInput xmlns:ex='urn:example:echo'>bad</ex:InvalidInput>"));
        // "1.9" is below the feature's "2.0.0" (1 against 2 decides it), so the fault is not
        // handled and no errorCode is set.
        connectionProperties.put("cloud.adapter.plugin.version", "1.9");
        assertFalse(handler.handleErrorMessage(context, fault));
        assertNull(context.getContextObject("errorCode"));

        connectionProperties.put("cloud.adapter.plugin.version", "2.0.0");
        assertTrue(handler.handleErrorMessage(context, fault));
        // From 2.0.0 on, errorCode is the fault element's prefix, its local name and "Fault". An
        // element with no prefix gets the prefix the context's namespace manager holds for its
        // namespace.
        assertEquals("ex:InvalidInputFault", context.getContextObject("errorCode"));
        fault = new CloudMessage(xml("<InvalidInput xmlns='urn:example:echo'>bad</InvalidInput>"));
        handler.handleErrorMessage(context, fault);
        assertEquals(context.getNamespaceManager().getOrCreatePrefix("urn:example:echo") + ":InvalidInputFault",
                     context.getContextObject("errorCode"));
    }

    @Test
    public void anUnexpectedFailureBecomesTheGenericInvocationException() throws Exception {
        // Same callback setup as the asynchronous test, but with flow version "1". The test
        // expects this call to fail with the generic message, not a specific one.
        operation.put("callbackOperation", "onResult");
        operation.put("callbackFlowName", "RESULTS");
        operation.put("callbackFlowVersion", "1");
        System.setProperty("cloud.adapter.baseSSLURL", "https://host.example:7002");
        try {
            handler.handleRequestMessage(context, message);
            fail();
        } catch (CloudInvocationException expected) {
            assertEquals("Cannot prepare cloud application request message. Please check the logs or raise a support ticket",
                         expected.getMessage());
        }
    }

    @Test
    public void invokeSendsTheSignedRequestAndHandsBackTheReplyOrTheNamedFault() throws Exception {
        // Port 0 takes any free loopback port. The handler records the SOAPAction header and body
        // of each request and answers with answer[0] wrapped in a SOAP 1.1 envelope, with status
        // 500 when the answer holds "Fault".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> requests = new ArrayList<String>();
        // A one-element array so the lambda, which may only capture effectively final variables,
        // still sees the answer changed later in the test.
        String[] answer = { "<ex:echo xmlns:ex='urn:example:echo'>Hi</ex:echo>" };
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders().getFirst("SOAPAction") + " "
                         + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = ("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>" + answer[0]
                           + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(answer[0].contains("Fault") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            operation.put("endpointURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
            CloudMessage reply = connection.invoke(context, message);
            assertEquals("Hi", reply.getMessagePayload().getTextContent());
            // The SOAPAction is sent quoted, and the body carries the WS-Security username and a
            // mustUnderstand="1" attribute.
            assertTrue(requests.get(0), requests.get(0).startsWith("\"urn:example:echo\" "));
            assertTrue(requests.get(0), requests.get(0).contains("<wsse:Username>alice</wsse:Username>"));
            assertTrue(requests.get(0), requests.get(0).contains("mustUnderstand=\"1\""));

            // A 500 fault answer: invoke returns the detail's InvalidInput element as the reply
            // and sets errorCode as handleErrorMessage does.
            answer[0] = "<s:Fault><faultcode>s:Client</faultcode><faultstring>bad</faultstring><detail>"
                        + "<ex:InvalidInput xmlns:ex='urn:example:echo'>bad</ex:InvalidInput></detail></s:Fault>";
            reply = connection.invoke(context, new CloudMessage(message.getMessagePayload()));
            assertEquals("InvalidInput", reply.getMessagePayload().getLocalName());
            assertEquals("ex:InvalidInputFault", context.getContextObject("errorCode"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
