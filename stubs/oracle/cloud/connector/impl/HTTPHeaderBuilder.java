/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.impl;

import javax.xml.namespace.QName;

import oracle.cloud.connector.api.MessageHeader;

/** Builds one HTTP header; several values are joined with ", ". */
public class HTTPHeaderBuilder {
    private String name;
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void addValue(String value) {
        this.value = this.value == null ? value : this.value + ", " + value;
    }

    public MessageHeader build() {
        return new MessageHeader(new QName(name), value, MessageHeader.TARGET.PROTOCOL);
    }
}
