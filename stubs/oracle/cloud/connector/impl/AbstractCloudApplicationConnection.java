/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.impl;

import java.util.Iterator;
import java.util.List;

import javax.xml.soap.Detail;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudApplicationConnection;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageHandler;

public abstract class AbstractCloudApplicationConnection implements CloudApplicationConnection {

    public AbstractCloudApplicationConnection() {
    }

    protected abstract List<CloudMessageHandler> getMessageHandlers();

    /**
     * The runtime's call of one outbound operation: the handlers prepare the request, which goes out as a SOAP 1.1
     * message to the operation property "endpointURL" with the SOAPAction "operationPath"; the reply (a fault's first
     * detail entry, else the body's first element) goes back through the handlers and is returned.
     */
    public CloudMessage invoke(CloudInvocationContext context, CloudMessage request) throws Exception {
        List<CloudMessageHandler> handlers = getMessageHandlers();
        for (CloudMessageHandler handler : handlers)
            handler.handleRequestMessage(context, request);
        String endpointURL = context.getCloudOperationProperties().get("endpointURL");
        String soapAction = context.getCloudOperationProperties().get("operationPath");
        SOAPMessage out = CloudAdapterUtil.createSOAPMessage(request);
        CloudAdapterUtil.addHeaders(out, request.getHeaders());
        out.getMimeHeaders().setHeader("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
        out.saveChanges();
        if (context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.INFO)) {
            StringBuilder log = new StringBuilder("Outbound request to " + endpointURL + "\n");
            for (Iterator it = out.getMimeHeaders().getAllHeaders(); it.hasNext(); ) {
                MimeHeader header = (MimeHeader)it.next();
                log.append(header.getName()).append(": ").append(header.getValue()).append('\n');
            }
            context.getLoggingService().logInfo(log + CloudAdapterUtil.getDomAsString(out.getSOAPPart(), "UTF-8", true));
        }

        SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
        SOAPMessage in;
        try {
            in = connection.call(out, endpointURL);
        } finally {
            connection.close();
        }
        SOAPBody body = in.getSOAPBody();
        if (body.hasFault()) {
            Detail detail = body.getFault().getDetail();
            Iterator entries = detail == null ? null : detail.getDetailEntries();
            CloudMessage reply = new CloudMessage(entries != null && entries.hasNext() ? (org.w3c.dom.Element)entries.next() : body.getFault());
            for (CloudMessageHandler handler : handlers)
                handler.handleErrorMessage(context, reply);
            return reply;
        }
        CloudMessage reply = CloudAdapterUtil.toCloudMessage(in);
        for (CloudMessageHandler handler : handlers)
            handler.handleResponseMessage(context, reply);
        return reply;
    }
}
