/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A message as the host passes it: the payload element and the headers (a live list). */
public class CloudMessage {
    private Element payload;
    private final List<MessageHeader> headers = new ArrayList<MessageHeader>();

    public CloudMessage(Element payload) {
        this.payload = payload;
    }

    public Element getMessagePayload() {
        return payload;
    }

    public void setMessagePayload(Element payload) {
        this.payload = payload;
    }

    /** A new document whose root element is a copy of the payload; null when there is no payload. */
    public Document getMessagePayloadAsDocument() {
        if (payload == null)
            return null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().newDocument();
            document.appendChild(document.importNode(payload, true));
            return document;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<MessageHeader> getHeaders() {
        return headers;
    }

    public void addMessageHeader(MessageHeader header) {
        headers.add(header);
    }

    /** Removes every header of that name (names compare ignoring case, as HTTP header names do). */
    public void removeMessageHeader(String name) {
        headers.removeIf(header -> header.getHeaderName().equalsIgnoreCase(name));
    }
}
