/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.impl;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.extensions.ElementExtensible;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.MessageHeader;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class CloudAdapterUtil {
    private static final String SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";

    private CloudAdapterUtil() {
    }

    public static String getDomAsString(Node node, String encoding, boolean indent) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The runtime moves a payload out of its wrapper here; in this stand-in the payload already is the SOAP body's
     * element, so the message passed in is returned as it is.
     */
    public static CloudMessage parseFromWrapperCloudMessage(CloudMessage message, CloudInvocationContext context,
                                                            boolean inbound, boolean request) {
        return message;
    }

    /** The reverse of parseFromWrapperCloudMessage; likewise returns the message passed in. */
    public static CloudMessage parseToWrapperCloudMessage(CloudMessage message, CloudInvocationContext context,
                                                          boolean inbound, boolean request) {
        return message;
    }

    public static boolean isSoapFaultBody(Element element) {
        return element != null && "Fault".equals(element.getLocalName())
            && (SOAP11_ENV.equals(element.getNamespaceURI()) || SOAP12_ENV.equals(element.getNamespaceURI()));
    }

    public static SOAPMessage createSOAPMessage(CloudMessage message) throws SOAPException {
        return createMessage(SOAPConstants.SOAP_1_1_PROTOCOL, message.getMessagePayload());
    }

    public static SOAPMessage createSOAP12Message(CloudMessage message) throws SOAPException {
        return createMessage(SOAPConstants.SOAP_1_2_PROTOCOL, message.getMessagePayload());
    }

    /** A SOAP message of that protocol with a copy of the payload in its body. */
    public static SOAPMessage createMessage(String protocol, Element payload) throws SOAPException {
        SOAPMessage message = MessageFactory.newInstance(protocol).createMessage();
        if (payload != null)
            message.getSOAPBody().appendChild(message.getSOAPPart().importNode(payload, true));
        return message;
    }

    /** A message whose payload is the body's first element and whose headers are the SOAP header's elements. */
    public static CloudMessage toCloudMessage(SOAPMessage soapMessage) throws SOAPException {
        CloudMessage message = new CloudMessage(firstElement(soapMessage.getSOAPBody()));
        SOAPHeader header = soapMessage.getSOAPHeader();
        for (Node child = header == null ? null : header.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element)
                message.addMessageHeader(toMessageHeader((Element)child));
        }
        return message;
    }

    private static MessageHeader toMessageHeader(Element element) {
        MessageHeader header =
            new MessageHeader(new QName(element.getNamespaceURI(), element.getLocalName(), element.getPrefix() == null ? "" : element.getPrefix()),
                              firstElement(element) == null ? element.getTextContent() : null, MessageHeader.TARGET.SOAP);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr)attributes.item(i);
            header.addHeaderAttribute(attribute.getName(), attribute.getValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element)
                header.addChild(toMessageHeader((Element)child));
        }
        return header;
    }

    /** Each SOAP header tree becomes a header element, each PROTOCOL header an HTTP header. */
    public static void addHeaders(SOAPMessage soapMessage, List<MessageHeader> headers) throws SOAPException {
        for (MessageHeader header : headers) {
            if (header.getTarget() == MessageHeader.TARGET.PROTOCOL)
                soapMessage.getMimeHeaders().addHeader(header.getHeaderName(), header.getValue());
            else
                addHeaderElement(soapMessage.getSOAPHeader().addHeaderElement(header.getQName()), header);
        }
    }

    private static void addHeaderElement(SOAPElement element, MessageHeader header) throws SOAPException {
        for (Map.Entry<String, String> attribute : header.getHeaderAttributes().entrySet()) {
            String name = attribute.getKey();
            String prefix = name.indexOf(':') > 0 ? name.substring(0, name.indexOf(':')) : null;
            String namespace = prefix == null ? null : element.lookupNamespaceURI(prefix);
            if ("xmlns".equals(prefix))
                element.addNamespaceDeclaration(name.substring(6), attribute.getValue());
            else if (element instanceof SOAPHeaderElement && name.equals("mustUnderstand"))
                ((SOAPHeaderElement)element).setMustUnderstand(true);
            else if (element instanceof SOAPHeaderElement && name.equals("actor"))
                ((SOAPHeaderElement)element).setActor(attribute.getValue());
            else if (namespace == null)
                element.setAttribute(name, attribute.getValue());
            else
                element.setAttributeNS(namespace, name, attribute.getValue());
        }
        if (header.getValue() != null)
            element.addTextNode(header.getValue());
        for (MessageHeader child : header.getChildren())
            addHeaderElement(element.addChildElement(child.getQName()), child);
    }

    private static Element firstElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element)
                return (Element)child;
        }
        return null;
    }

    public static Definition parseDefinition(String uri, CloudInvocationContext context) throws CloudInvocationException {
        try {
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            return reader.readWSDL(uri);
        } catch (Exception e) {
            throw new CloudInvocationException("Cannot read the WSDL at " + uri, e);
        }
    }

    /** The name of the operation's fault whose message part is the element of that local name; null if none. */
    public static String getFaultNameFromDefinition(CloudInvocationContext context, String operationName,
                                                    String elementLocalName) {
        for (Object portType : context.getIntegrationWSDL().getAllPortTypes().values()) {
            Operation operation = ((PortType)portType).getOperation(operationName, null, null);
            if (operation == null)
                continue;
            for (Object fault : operation.getFaults().values()) {
                for (Object part : ((Fault)fault).getMessage().getParts().values()) {
                    QName element = ((Part)part).getElementName();
                    if (element != null && element.getLocalPart().equals(elementLocalName))
                        return ((Fault)fault).getName();
                }
            }
        }
        return null;
    }

    /**
     * The HTTP headers that the WSDL declares for the request (a binding operation's input) or the reply (its output):
     * an element HTTPHeader or CustomHTTPHeader, in a namespace outside WSDL's, with the attribute name (and optionally
     * value). Keys "HTTPHeaders" and "CustomHTTPHeaders", each a list of {name, value}, empty when none is declared.
     */
    public static Map<String, List<String[]>> getHeadersMap(Definition definition, boolean unused, boolean isRequest) {
        Map<String, List<String[]>> headers = new HashMap<String, List<String[]>>();
        headers.put("HTTPHeaders", new ArrayList<String[]>());
        headers.put("CustomHTTPHeaders", new ArrayList<String[]>());
        for (Object binding : definition.getAllBindings().values()) {
            for (Object operation : ((Binding)binding).getBindingOperations()) {
                BindingOperation bindingOperation = (BindingOperation)operation;
                ElementExtensible side = isRequest ? bindingOperation.getBindingInput() : bindingOperation.getBindingOutput();
                if (side == null)
                    continue;
                for (Object next : side.getExtensibilityElements()) {
                    if (!(next instanceof UnknownExtensibilityElement))
                        continue;
                    Element element = ((UnknownExtensibilityElement)next).getElement();
                    List<String[]> list = headers.get(element.getLocalName() + "s");
                    if (list != null)
                        list.add(new String[] { element.getAttribute("name"), element.getAttribute("value") });
                }
            }
        }
        return headers;
    }
}
