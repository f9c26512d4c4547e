/*
 * Receives inbound SOAP requests, forwards each one to a cloud endpoint, and turns the endpoint's
 * reply into the SOAP response. The constructor takes an endpoint and an invocation context from
 * the endpoint factory and sets the integration WSDL as the external WSDL. activation() then loads
 * the endpoint WSDL, points its binding addresses at this receiver's SSL URL, sets its soapAction
 * values to the configured operationPath, and installs the result as the SOAP binding WSDL. Each
 * onMessage call passes the request's root element to the endpoint, sets status 200 for a reply or
 * 202 for a null reply on a one-way operation, and, when JCA transport is enabled, rewrites SOAP
 * 1.2 fault replies as SOAP 1.1 faults with status 500. After release(), onMessage returns null
 * without doing anything.
 */
package oracle.cloud.connector.soap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.mail.internet.ContentType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudApplicationConnectionFactory;
import oracle.cloud.connector.api.CloudConnectorException;
import oracle.cloud.connector.api.CloudEndpoint;
import oracle.cloud.connector.api.CloudEndpointFactory;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.soap.BaseSOAPMessageReceiver;
import oracle.tip.tools.ide.adapters.cloud.api.model.InvocationStyle;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapAdapterMessageReceiver extends BaseSOAPMessageReceiver {

    /**
     * Set by release(); once it is true, onMessage returns null at once.
     */
    private boolean m_isReleased = false;
    /**
     * Source of the operation properties read here (endpointWSDLURL, operationPath,
     * jcaTransportEnabled, targetInvocationStyle, disableSoapActionValidation) and holder of the
     * "enableRejectedMessages" context flag.
     */
    private CloudInvocationContext m_context;
    private CloudEndpointFactory m_cloudEndpointFactory;
    /**
     * Created once in the constructor; every request in onMessage is raised on this same endpoint.
     */
    private CloudEndpoint m_cloudEndpoint;
    private CloudAdapterLoggingService m_logger;
    /**
     * Compared case-insensitively with the disableSoapActionValidation property in getSOAPAction,
     * so "YES" also disables the check but "true" does not.
     */
    private static final String YES = "yes";
    

    public SoapAdapterMessageReceiver(CloudApplicationConnectionFactory cloudApplicationConnectionFactory, 
                                      CloudEndpointFactory cloudEndpointFactory
                                      ) throws CloudConnectorException,
                                                CloudInvocationException {
        
        super();
        // The connection factory argument is not used; only the endpoint factory supplies the
        // endpoint, context and logger.
        m_cloudEndpoint = cloudEndpointFactory.createEndpoint();
        m_cloudEndpointFactory = cloudEndpointFactory;
        m_context = cloudEndpointFactory.getCloudInvocationContext();
        m_logger = m_context.getLoggingService(); 
        setEnforceOWSMResponsePolicy(true);
        
        //externalWSDL is outward facing WSDL
        Definition intgWsdlDef = cloudEndpointFactory.getCloudInvocationContext().getIntegrationWSDL(); 
        setExternalWSDL(intgWsdlDef);
   }
    
    private Definition getEndpointWsdlDef(CloudInvocationContext cloudInvocationContext,
                                        String uri) throws CloudInvocationException {
        //get endpoint wsdl URL...
        String endpointWsdlURL = cloudInvocationContext.getCloudOperationProperties().get("endpointWSDLURL");
        String endpointWsdlUri;
        if (endpointWsdlURL != null) {
            //extract the base URL and add the new endpointWsdlURL to it...
            endpointWsdlUri = uri.substring(0, uri.lastIndexOf("/"));
            endpointWsdlUri = endpointWsdlUri.concat("/").concat(endpointWsdlURL);
        } else {
            endpointWsdlUri = uri;
        }
        return CloudAdapterUtil.parseDefinition(endpointWsdlUri, cloudInvocationContext);
    }
    
    /**
     * Re-parses the definition from its own serialized text under the same document base URI. It
     * then rewrites the binding addresses to this receiver's URI, applies the operationPath
     * soapAction, and returns the serialized result.
     */
    private String getEndpointWsdl(Definition endpointDef) throws Exception {
        
        endpointDef = oracle.tip.adapter.cloud.CloudAdapterUtil.parseWSDL(endpointDef.getDocumentBaseURI(), 
                                                 oracle.tip.adapter.cloud.CloudAdapterUtil.serializeWSDL(endpointDef));
        
        String sslUrl = getBaseSSLURL();
        String uri = sslUrl + getContextURI();
        if (uri != null && !uri.endsWith("/")) {
            uri = uri + "/";
        }
        // m_logger comes straight from the context and may be null here, so it is checked. The
        // other methods use getLogger() instead.
        if (m_logger != null && m_logger.isLevel(CloudAdapterLoggingService.Level.INFO))
            m_logger.logInfo("Soap Endpoint URI =>" + uri);
        Definition modified = oracle.tip.adapter.cloud.CloudAdapterUtil.replaceBindings(endpointDef, uri);
        
        updateSoapAction(modified);
        
        String wsdl = oracle.tip.adapter.cloud.CloudAdapterUtil.serializeWSDL(modified); 
        // The full WSDL text is logged only at DEBUG, between start and end markers.
        if (m_logger != null && m_logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            m_logger.logDebug("Soap Endpoint WSDL ==>");
            m_logger.logDebug(wsdl);
            m_logger.logDebug("<==");
        }
        return wsdl;
    }

    /**
     * Sets the soapAction of every SOAPOperation extension in every binding operation to the
     * operationPath property. When that property is blank or absent, the existing soapAction
     * values are kept. Extensibility elements of other types are skipped.
     */
    private void updateSoapAction(Definition modified) {
         //bindings
        Map bindings = modified.getBindings();
        for (Object bindingObj : bindings.values()) {
            Binding binding = (Binding)bindingObj;
            List ops = binding.getBindingOperations();
            for (Object opObj : ops) {
                BindingOperation bindingOp = (BindingOperation)opObj;
                List extElems = bindingOp.getExtensibilityElements();
                // Binding operations that have no extensibility element list are skipped.
                if (extElems != null) {
                    Iterator extElemsIt = extElems.iterator();
                    while (extElemsIt.hasNext()) {
                        Object next = extElemsIt.next();
                        if (next instanceof SOAPOperation) {
                            SOAPOperation soapOp = (SOAPOperation)next;
                            String operationPath = m_context.getCloudOperationProperties().get("operationPath"); 
                            if (!StringUtils.isBlank(operationPath))
                                soapOp.setSoapActionURI(operationPath);
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds and installs the SOAP binding WSDL from the endpoint WSDL that is found next to the
     * integration WSDL's document base URI. Errors from resolving that location propagate
     * unchanged. Any exception while rewriting or serializing the WSDL is wrapped in
     * CloudInvocationException.
     */
    public void activation() throws Exception {
        getLogger().logInfo("Soap Base url: " + getBaseURL());
        getLogger().logInfo("Soap Base SSL url: " + getBaseSSLURL());
        
        //get the wsdl of the endpoint defined in the operation properties
        
        Definition endpointWSDL = getEndpointWsdlDef(m_cloudEndpointFactory.getCloudInvocationContext(),
                                                     m_cloudEndpointFactory.getCloudInvocationContext().getIntegrationWSDL().getDocumentBaseURI());
        try {
            setSOAPBindingWSDL(getEndpointWsdl(endpointWSDL));
        } catch (Exception e) {
            throw new CloudInvocationException(e);
        }
    }
    
    /**
     * Rejects requests that have no Content-Type header, and multipart requests, each with a
     * localized error that carries the request URL. For example, "multipart/related; ..." is
     * rejected and "text/xml; charset=utf-8" passes. A header that ContentType cannot parse throws
     * its ParseException out of this method.
     */
    public void validateIncomingRequest(HttpServletRequest request) throws Exception{
        String requestContentType = request.getContentType();
        String requestURL = request.getRequestURL().toString();
        if(requestContentType ==null) {
            throw new CloudInvocationException(new ErrorDetail(CloudAdapterErrorCode.getLocalizedMessage( 
                  CloudAdapterErrorCode.ERR_NO_CONTENT_TYPE_HEADER.getResourceBundle(),
                  CloudAdapterErrorCode.ERR_NO_CONTENT_TYPE_HEADER.getMessageId(), new String[] {requestURL}), 
                  CloudAdapterErrorCode.ERR_NO_CONTENT_TYPE_HEADER.getErrorCode())); 
        }
        ContentType ct = new ContentType(requestContentType);
        if(ct.getPrimaryType().equals("multipart"))
        {
              // Set before throwing so that the rejected multipart request is flagged in the
              // shared context.
              m_context.setContextObject("enableRejectedMessages", "true");
              throw new CloudInvocationException(new ErrorDetail(CloudAdapterErrorCode.getLocalizedMessage( 
                      CloudAdapterErrorCode.ERR_SOAP_MULTIPART_MSG.getResourceBundle(),
                      CloudAdapterErrorCode.ERR_SOAP_MULTIPART_MSG.getMessageId(), new String[] {requestURL}), 
                      CloudAdapterErrorCode.ERR_SOAP_MULTIPART_MSG.getErrorCode())); 
        }
        // An accepted request resets the flag to "false" only if the flag already exists; a
        // context that never saw a multipart request gets no flag.
        if (m_context.getContextObject("enableRejectedMessages") != null) {
            m_context.setContextObject("enableRejectedMessages", "false" );
         }
    }
           

           
    /**
     * Unwraps the request, passes it through handleRequestMessage, raises it on the endpoint, and
     * unwraps the reply. The method returns the unwrapped reply, which is null when the endpoint
     * gave none, or null early when the reply has no document or root element.
     */
    public CloudMessage onMessage(CloudMessage cloudMessage) throws Exception {
        if (m_isReleased) {
            return null;
        }

        //request message parsing/processing 
        cloudMessage =
                CloudAdapterUtil.parseToWrapperCloudMessage(cloudMessage, m_context, true, true);

        // Replaces the request payload with the document's root element before the endpoint sees
        // it.
        handleRequestMessage(cloudMessage);
        //end request message parsing/processing 

        
        //outbound on the endpoint
        
        CloudMessage cloudResponseMessage = m_cloudEndpoint.raiseEvent(cloudMessage);
        
        //response parsing processing

        cloudResponseMessage = CloudAdapterUtil.parseFromWrapperCloudMessage(cloudResponseMessage, m_context, true, false);
        if (cloudResponseMessage != null) {
            // Set before the payload checks, so the early null returns below still leave status
            // 200.
            setResponseStatusCode(HttpServletResponse.SC_OK);
            Document responseDoc = cloudResponseMessage.getMessagePayloadAsDocument();
            if (responseDoc == null) {
                return null;
            }
            Element responseElement = responseDoc.getDocumentElement();
            if (responseElement == null) {
                return null;
            }
            handleResponseMessage(cloudResponseMessage);
        } else { // A null response on a ONEWAY operation returns ACCEPTED
            Map<String, String> cloudOperationProps =
                m_context.getCloudOperationProperties();
            // When targetInvocationStyle is absent or not ONEWAY (ignoring case), a null reply
            // leaves the status unset by this method.
            String mepMode =
                cloudOperationProps.get("targetInvocationStyle");
            if (mepMode != null) {
                if (mepMode.equalsIgnoreCase(InvocationStyle.ONEWAY.toString())) {
                     setResponseStatusCode(HttpServletResponse.SC_ACCEPTED);
                }
            }
        }

        return cloudResponseMessage;
    }
    
    /**
     * Does nothing; the work is done in activation() and onMessage().
     */
    public void run() {
    }

    @Override
    public void release() {
        // Only sets the flag; the endpoint itself is not touched.
        m_isReleased = true;
    }

    /**
     * Logs the request document as UTF-8 text at DEBUG, then sets the message payload to that
     * document's root element.
     */
    private void handleRequestMessage(CloudMessage cloudRequestMessage)
        throws CloudInvocationException {
        Document messagePayloadAsDocument =
            cloudRequestMessage.getMessagePayloadAsDocument();

        if (getLogger().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            getLogger().logDebug("SoapAdapterMessageReceiver endpoint soap request document ====>");
            getLogger().logDebug(CloudAdapterUtil.getDomAsString(messagePayloadAsDocument, "UTF-8", true));
            getLogger().logDebug("<=====");
        }

        Element adapterPayload = messagePayloadAsDocument.getDocumentElement();
        cloudRequestMessage.setMessagePayload(adapterPayload);
    }

    /**
     * A reply is changed only when jcaTransportEnabled parses as true (for example "TRUE", but not
     * "yes") and its root element is a SOAP fault body. Such a reply gets status 500, and a fault
     * in the SOAP 1.2 envelope namespace is also converted to SOAP 1.1. If the conversion fails,
     * the error is logged, the 1.2 payload is kept, and status 500 still stands.
     */
    private void handleResponseMessage(CloudMessage cloudResponseMessage)
        throws CloudInvocationException {
        String jcaTransportEnabled = m_context.getCloudOperationProperties().get("jcaTransportEnabled");
        Document messagePayloadAsDocument =
            cloudResponseMessage.getMessagePayloadAsDocument();

        if (getLogger().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            getLogger().logDebug("SoapAdapterMessageReceiver endpoint soap response document before processing ====>");
            getLogger().logDebug(CloudAdapterUtil.getDomAsString(messagePayloadAsDocument, "UTF-8", true));
            getLogger().logDebug("<=====");
        }

        Element adapterPayload = messagePayloadAsDocument.getDocumentElement();
        boolean isFaultPayload = CloudAdapterUtil.isSoapFaultBody(adapterPayload);
        // The SOAP version is judged only by the namespace of the root element.
        boolean isSoap12NS = "http://www.w3.org/2003/05/soap-envelope".equals(adapterPayload.getNamespaceURI());
        if( jcaTransportEnabled != null 
              && Boolean.parseBoolean(jcaTransportEnabled) && isFaultPayload){       
            setResponseStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            if(isSoap12NS) {
             try {
               convertSOAP12FaultToSOAP11Fault(cloudResponseMessage);    
            }catch(Exception e) {
                // The message is always logged; the stack trace is logged only at DEBUG.
                getLogger().logError("Unable to convert SOAPMessage to payload document due to " + e.getMessage());
                if (getLogger().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                    getLogger().logError("SOAPFault to SOAPMessage conversion failed due to " + e.getMessage(), e);
                }
            }
          }
        }
        if (getLogger().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            getLogger().logDebug("SoapAdapterMessageReceiver endpoint soap response document after processing ====>");
            // The payload that goes out, after any conversion by convertSOAP12FaultToSOAP11Fault.
            getLogger().logDebug(CloudAdapterUtil.getDomAsString(cloudResponseMessage.getMessagePayload(), "UTF-8", true));
            getLogger().logDebug("<=====");
        }
    }
 
    /**
     * Builds a SOAP 1.1 fault from the SOAP 1.2 fault in the payload and makes that fault the new
     * payload. The fault code is always the SOAP 1.1 "Server" code, whatever the 1.2 code was. The
     * faultstring is the first reason text only, and is left unset when there is none.
     */
    private void convertSOAP12FaultToSOAP11Fault(CloudMessage cloudResponseMessage) throws Exception {
        SOAPMessage soap12Msg = CloudAdapterUtil.createSOAP12Message(cloudResponseMessage);
        SOAPMessage soap11Msg = CloudAdapterUtil.createSOAPMessage(cloudResponseMessage);
        
        // Clears whatever body createSOAPMessage produced, so that the fault added next is the
        // only body content.
        soap11Msg.getSOAPBody().removeContents();
        SOAPFault fault = soap11Msg.getSOAPBody().addFault();
        
        QName faultName = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server");
        fault.setFaultCode(faultName); 
         //Faultstring
        SOAPFault soap12Fault = soap12Msg.getSOAPBody().getFault();
        
        Iterator fi = soap12Fault.getFaultReasonTexts();
        
        if (fi.hasNext())
            fault.setFaultString((String)fi.next());
       
        Detail dtl = soap12Fault.getDetail();
        
        // A 1.2 fault without Detail is valid; the 1.1 fault then gets an empty detail.
        Iterator di = dtl == null ? null : dtl.getDetailEntries();
        // A detail element is always added, even when there are no entries to copy.
        Detail fDtl = fault.addDetail();
        while(di!= null && di.hasNext()) {
            DetailEntry de = (DetailEntry)di.next();
            QName deQName = de.getElementQName();
            // Entry names in the SOAP 1.2 envelope namespace move to the SOAP 1.1 envelope
            // namespace, keeping their local part and prefix; other names are copied as they are.
            if("http://www.w3.org/2003/05/soap-envelope".equals(deQName.getNamespaceURI()))
                deQName = new QName("http://schemas.xmlsoap.org/soap/envelope/",deQName.getLocalPart(), deQName.getPrefix());
            DetailEntry fde = fDtl.addDetailEntry(deQName);
            //copy the entry content into the SOAP 1.1 detail entry
            if(de.getNodeType() == Node.TEXT_NODE) {
                fde.addTextNode(de.getTextContent());
            } else if (de.getNodeType() == Node.ELEMENT_NODE) {
                if (de.getTextContent() != null)
                    fde.setTextContent(de.getTextContent());
                else
                    fde.setNodeValue(de.getNodeValue());
            }
        }
        // extractContentAsDocument takes the body's single child, the new 1.1 Fault element, and
        // its root becomes the response payload.
        cloudResponseMessage.setMessagePayload(soap11Msg.getSOAPBody().extractContentAsDocument().getDocumentElement());
    }
    
    /**
     * Returns the value of the first detail entry whose local name is "reason" (in any case). If
     * no entry has that name, it returns the last entry serialized as UTF-8 XML. If the detail has
     * no entries, or the detail is null, it returns the default text. A null message, a body
     * without a fault, or any exception also gives the default, with an error logged.
     */
    private String constructErrorDetail(SOAPMessage soapFaultMessage) {
        String faultMsg =
            "Unexpected error occured. " + "Please examine diagnostic logs for more information.";
        try {
            if (soapFaultMessage != null && soapFaultMessage.getSOAPBody().hasFault()) {
                Detail faultDetail =
                    soapFaultMessage.getSOAPBody().getFault().getDetail();
                Iterator it = null;
                DetailEntry entry = null;
                boolean foundReason = false;
                if (faultDetail != null) {
                    it = faultDetail.getDetailEntries();
                    while (it.hasNext()) {
                        entry = (DetailEntry)it.next();
                        if (entry.getElementName().getLocalName().equalsIgnoreCase("reason")) {
                            faultMsg = entry.getValue();
                            foundReason = true;
                            break;
                        }
                    }
                    if (!foundReason) {
                        // entry is here the last detail entry examined, or null when the detail
                        // had no entries.
                        if (entry instanceof Element) {
                            faultMsg = CloudAdapterUtil.getDomAsString(entry, "UTF-8", true);
                            return faultMsg;
                        } else {
                            getLogger().logDebug("Fault Message received neither have a " +
                                       "reason nor a named fault, hence defaulting the message");
                        }
                    }
                }
            } else {
                getLogger().logError("Soap Message received is null or doesn't have a fault" +
                               " to extract, hence defaulting the message");
            }
        } catch (Exception e) {
            getLogger().logError("Unable to extract fault details from response message due to " +
                           e.getMessage());
            CommonUtils.logExceptionStack(Level.FINE, e);
        }
        return faultMsg;
    }
    
    /**
     * override to get the SOAPAction from operation Properties
     */
    @Override
    public String getSOAPAction() {
        // Returns null when disableSoapActionValidation equals "yes" in any case. Otherwise it
        // returns the non-blank operationPath, and only falls back to the base class value when
        // operationPath is blank or absent.
        String disableSoapActionValidation = m_context.getCloudOperationProperties().get("disableSoapActionValidation");   
        if(disableSoapActionValidation != null && !disableSoapActionValidation.equals("") && disableSoapActionValidation.equalsIgnoreCase(YES)){ 
            return null;
        }
        
        String operationPath = m_context.getCloudOperationProperties().get("operationPath"); 
        if(!StringUtils.isBlank(operationPath))
            return operationPath;
        return super.getSOAPAction();
    }

}
