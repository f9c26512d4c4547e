/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.impl.soap;

import java.io.IOException;

import javax.mail.internet.ContentType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageReceiver;
import oracle.cloud.connector.impl.CloudAdapterUtil;

/**
 * The runtime's servlet for a receiver: GET ?wsdl gives the published WSDL; a POST is validated, read as a SOAP 1.1
 * or 1.2 message by its Content-Type, handed to onMessage, and answered with the status set by the receiver.
 */
public abstract class BaseSOAPMessageReceiver extends HttpServlet implements CloudMessageReceiver {
    private final CloudAdapterLoggingService logger = new CloudAdapterLoggingService();
    private final ThreadLocal<Integer> responseStatusCode = new ThreadLocal<Integer>();
    private Definition externalWSDL;
    private String soapBindingWSDL;

    /** The runtime's policy enforcement is not rebuilt here; the flag is taken and not used. */
    public void setEnforceOWSMResponsePolicy(boolean enforce) {
    }

    public void setExternalWSDL(Definition externalWSDL) {
        this.externalWSDL = externalWSDL;
    }

    public void setSOAPBindingWSDL(String wsdl) {
        this.soapBindingWSDL = wsdl;
    }

    public void setResponseStatusCode(int statusCode) {
        responseStatusCode.set(statusCode);
    }

    public String getBaseURL() {
        return CommonUtils.getBaseURLs(false);
    }

    public String getBaseSSLURL() {
        return CommonUtils.getBaseURLs(true);
    }

    /** The path at which the host serves this receiver. */
    public String getContextURI() {
        return "/soap";
    }

    public CloudAdapterLoggingService getLogger() {
        return logger;
    }

    /** The SOAPAction that requests must carry: that of the external WSDL's operation, null when it has none. */
    public String getSOAPAction() {
        for (Object binding : externalWSDL.getAllBindings().values()) {
            for (Object operation : ((Binding)binding).getBindingOperations()) {
                for (Object element : ((BindingOperation)operation).getExtensibilityElements()) {
                    String action = element instanceof SOAPOperation ? ((SOAPOperation)element).getSoapActionURI()
                                  : element instanceof SOAP12Operation ? ((SOAP12Operation)element).getSoapActionURI() : null;
                    if (!CommonUtils.isNull(action))
                        return action;
                }
            }
        }
        return null;
    }

    /** Throws to reject a request before it is read. */
    public void validateIncomingRequest(HttpServletRequest request) throws Exception {
    }

    public void release() {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"wsdl".equalsIgnoreCase(request.getQueryString()) || soapBindingWSDL == null) {
            answer(response, HttpServletResponse.SC_NOT_FOUND, "Only ?wsdl is served here");
            return;
        }
        response.setContentType("text/xml; charset=utf-8");
        response.getWriter().write(soapBindingWSDL);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String contentType;
        try {
            validateIncomingRequest(request);
            contentType = request.getContentType();
            String expected = getSOAPAction();
            if (expected != null) {
                String action = request.getHeader("SOAPAction");
                if (action == null)
                    action = new ContentType(contentType).getParameter("action");
                action = action == null ? "" : action.replace("\"", "");
                if (!expected.equals(action))
                    throw new CloudInvocationException("SOAPAction '" + action + "' does not match '" + expected + "'");
            }
        } catch (Exception e) {
            answer(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        try {
            boolean soap12 = contentType.toLowerCase().startsWith("application/soap+xml");
            String protocol = soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL;
            MimeHeaders headers = new MimeHeaders();
            headers.addHeader("Content-Type", contentType);
            SOAPMessage in = MessageFactory.newInstance(protocol).createMessage(headers, request.getInputStream());
            responseStatusCode.set(HttpServletResponse.SC_OK);
            CloudMessage reply = onMessage(CloudAdapterUtil.toCloudMessage(in));
            response.setStatus(responseStatusCode.get());
            if (reply != null && reply.getMessagePayload() != null) {
                response.setContentType(soap12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8");
                CloudAdapterUtil.createMessage(protocol, reply.getMessagePayload()).writeTo(response.getOutputStream());
            }
        } catch (Exception e) {
            logger.logError("Cannot process the request", e);
            answer(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
        }
    }

    private static void answer(HttpServletResponse response, int status, String text) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain; charset=utf-8");
        response.getWriter().write(text);
    }
}
