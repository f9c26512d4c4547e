/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/** A header of a message: an HTTP header (PROTOCOL) or a SOAP header element, with its children. */
public class MessageHeader {
    public enum TARGET {
        PROTOCOL, SOAP
    }

    private final QName name;
    private final TARGET target;
    private String value;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<MessageHeader> children = new ArrayList<MessageHeader>();

    public MessageHeader(QName name, String value, TARGET target) {
        this.name = name;
        this.value = value;
        this.target = target;
    }

    public String getHeaderName() {
        return name.getLocalPart();
    }

    public QName getQName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public TARGET getTarget() {
        return target;
    }

    public void addHeaderAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getHeaderAttributes() {
        return attributes;
    }

    public void addChild(MessageHeader child) {
        children.add(child);
    }

    public List<MessageHeader> getChildren() {
        return children;
    }

    public String toString() {
        return name + (value != null ? "=" + value : "") + attributes + (children.isEmpty() ? "" : children.toString());
    }
}
