/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.impl;

import javax.xml.namespace.QName;

import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;

/** Builds one SOAP header element (the root) with its children. */
public class SOAPHeaderBuilder {
    private final MessageHeader root;

    public SOAPHeaderBuilder(QName rootName, boolean mustUnderstand, String actor) {
        root = new MessageHeader(rootName, null, MessageHeader.TARGET.SOAP);
        if (mustUnderstand)
            root.addHeaderAttribute("mustUnderstand", "1");
        if (actor != null)
            root.addHeaderAttribute("actor", actor);
    }

    public MessageHeader createHeader(QName name) {
        return createHeader(name, null);
    }

    public MessageHeader createHeader(QName name, String value) {
        return new MessageHeader(name, value, MessageHeader.TARGET.SOAP);
    }

    public void addChild(MessageHeader child) {
        root.addChild(child);
    }

    public void setValue(MessageType type, String value) {
        root.setValue(value);
    }

    public MessageHeader build() {
        return root;
    }
}
