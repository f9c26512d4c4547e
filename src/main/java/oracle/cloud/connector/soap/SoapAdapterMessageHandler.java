/*
 * Prepares outbound SOAP requests and names SOAP faults for a cloud adapter. handleRequestMessage
 * unwraps the payload and then runs processRequestHeaders. That method first adds WS-Addressing
 * headers for async calls that have a callback. It then takes the endpoint and action from
 * incoming ReplyTo/Action headers on callback invocations, applies dynamic endpoint and SOAP
 * action overrides, and last attaches security headers chosen by the connection's security policy.
 * These steps pass the endpoint and action to each other through the mutable operation-properties
 * map, so their order decides which value wins. Credentials come from the authentication manager,
 * and per-call context objects can replace them when dynamic invoke is on.
 */
package oracle.cloud.connector.soap;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;

import javax.wsdl.Definition;
import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;

import oracle.cloud.adapter.common.EndpointType;
import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connector.api.AuthenticationManager;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.api.CloudInvocationContext;
import oracle.cloud.connector.api.CloudInvocationException;
import oracle.cloud.connector.api.CloudMessage;
import oracle.cloud.connector.api.CloudMessageHandler;
import oracle.cloud.connector.api.MessageHeader;
import oracle.cloud.connector.api.MessageType;
import oracle.cloud.connector.impl.CloudAdapterUtil;
import oracle.cloud.connector.impl.HTTPHeaderBuilder;
import oracle.cloud.connector.impl.SOAPHeaderBuilder;
import oracle.cloud.connector.impl.soap.BinaryElementPathInfo;
import oracle.j2ee.ws.saaj.util.Base64;
import oracle.tip.tools.adapters.cloud.soap.SoapCloudAdapterFeatureType;
import oracle.tip.tools.adapters.cloud.soap.SoapCloudUtils;
import oracle.tip.tools.ide.adapters.cloud.api.connection.PolicyBasedAuthenticationSchemeEC;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stateless apart from the static counter and random source, so one instance can serve many
 * invocations; all per-call data lives in the CloudInvocationContext and CloudMessage.
 */
public class SoapAdapterMessageHandler implements CloudMessageHandler
{

  /**
   * Shared by every instance and incremented each time a wsu:Id is written ("UsernameToken-N" or
   * "TS-N"). A UsernameToken header with a Timestamp takes two consecutive values, e.g.
   * UsernameToken-4 and TS-5.
   */
  private static int counter = 0;
  /**
   * Compared with startsWith, so both "http" and "https" schemes match it.
   */
  private static final String PROTOCOL_HTTP = "http";
  /**
   * Source of the numbers that become the WS-Security Nonce value.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  
  /** The AUTHORIZATION string */
  final String AUTHORIZATION = "Authorization";

  /**
   * Handle outbound request message
   *
   * @param context
   * @param message
   * @return 
   * @throws oracle.cloud.connector.api.CloudInvocationException 
   */
  @Override
  public boolean handleRequestMessage(final CloudInvocationContext context,
                                      CloudMessage message) throws
    CloudInvocationException

  {
    // The payload is logged before unwrapping, so the debug output shows the message as the
    // runtime handed it in.
    if (context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
        context.getLoggingService().logDebug(CloudAdapterUtil.getDomAsString(message.getMessagePayload(), "UTF-8", true));
    }
    try {

        // The unwrapped message replaces the parameter, and every later step, including the header
        // count used for the return value, works on it.
        message = CloudAdapterUtil.parseFromWrapperCloudMessage(message, context, false, true);

        // Security, addressing and endpoint decisions must run before cookie and attachment setup,
        // because those later steps only read context state and never touch headers.
        processRequestHeaders(context, message, context.getAuthenticationManager());

        // Check whether cookies present in request or response header.
        configureCookieManagement(context);

        // Optional operation property; an absent or empty value means the request carries no
        // attachment and no attachment info is stored.
        String reqXpath =
        context.getCloudOperationProperties().get("attachmentXpathInfo");

        // Register the attachment xpath info for the request.
        if(reqXpath != null && reqXpath.length() > 0)
            prepareAttachmentInfo(context,reqXpath);

        // Returns true when the message ends up with at least one header. Example: policy NONE, no
        // callback operation and no inbound headers gives an empty list and false.
        if (message.getHeaders().size() != 0) {
            return true;
        } else {
            return false;
        }
    } catch(Exception e) {
        // The stack is logged for every failure. A CloudInvocationException is rethrown unchanged
        // so its specific message and error detail reach the caller, while any other exception
        // becomes a generic CloudInvocationException. Only its cause is passed to the error log,
        // and that cause may be null.
        CommonUtils.logExceptionStack(Level.SEVERE, e);
        if(e instanceof CloudInvocationException)
            throw (CloudInvocationException)e;
        context.getLoggingService().logError("Cannot prepare cloud application request message. The cloud application will not be invoked since a valid request message could not be prepared. Please ensure that a valid request message is passed to the adapter plugin. Raise a support ticket if a valid request message is passed and yet the adapter is not able to process it.", e.getCause());
        throw new CloudInvocationException("Cannot prepare cloud application request message. Please check the logs or raise a support ticket");
    }

  }

  /**
   * Wraps the response payload back into the adapter's wrapper format and reports it handled
   * whenever the wrapping call does not throw.
   */
  @Override
  public boolean handleResponseMessage(final CloudInvocationContext context,
                                       CloudMessage message)  throws CloudInvocationException{
      message = CloudAdapterUtil.parseToWrapperCloudMessage(message, context, false, false);
      return true;
  }

  /**
   * Returns false, leaving the fault to default handling, when the plugin version does not support
   * named faults. Otherwise it maps the fault payload's root element to a fault name from the WSDL
   * and stores "prefix:name" under the "errorCode" context object. For example, a root element
   * tns:BadInput whose lookup yields fault name X gives "tns:X".
   */
  @Override
  public boolean handleErrorMessage(final CloudInvocationContext context,
                                    CloudMessage message)  throws CloudInvocationException {

      Map connProps = context.getCloudConnectionProperties();
      String pluginVersion = (String) connProps.get("cloud.adapter.plugin.version");
      
      // The plugin version comes from the connection properties, so the same handler behaves
      // differently per connection depending on the version recorded there.
      boolean isNamedFaultFeatureSupported = SoapCloudUtils.isFeatureSupported(SoapCloudAdapterFeatureType.SOAP_ADAPTER_NAMED_FAULT_SUPPORT, pluginVersion);
      
      if(!isNamedFaultFeatureSupported)
          return false;
      
      if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
          context.getLoggingService().logDebug(CloudAdapterUtil.getDomAsString(message.getMessagePayload(), "UTF-8", true));
      }
      // The fault is identified only by the root element of the payload; its children are not
      // inspected.
      Document errorDocument = message.getMessagePayloadAsDocument();
      Element errorElement = errorDocument.getDocumentElement();
      if(errorElement != null) {
          String localName = errorElement.getLocalName();
          String namespace = errorElement.getNamespaceURI();
          String prefix = errorElement.getPrefix();
          // A root element without a prefix still needs one for the error code, so the namespace
          // manager supplies, or registers, a prefix for its namespace URI.
          if (CommonUtils.isNull(prefix)) {
              prefix = context.getNamespaceManager().getOrCreatePrefix(namespace) ;
          }
          // The lookup is scoped to the operation in the "targetOperation" property together with
          // the root element's local name.
          String errorCode = CloudAdapterUtil.getFaultNameFromDefinition(context, context.getCloudOperationProperties().get("targetOperation"), localName); 
          context.setContextObject("errorCode", prefix + ":" + errorCode);
      }

      // Reaches true even when the document has no root element; in that case no errorCode is set.
      return true;

  }

  /**
   * Prepare Message Header for all requests registered in the message header
   * Add it to the header list registered in the request message
   *
   * @param context
   * @param message
   * @param authManager

   */
  protected void processRequestHeaders(CloudInvocationContext context,
                                       CloudMessage message,
                                       AuthenticationManager authManager)
            throws CloudInvocationException {
    // Handle outbound async call.
    Map operationProps =
      context.getCloudOperationProperties();
    // Read before the two handlers run. handleCallbackInvokeRequest reads the same flag itself,
    // and both handlers may rewrite entries of this map.
    boolean isCallbackInvoke = Boolean.parseBoolean((String)operationProps.get("inboundAsyncEnabled"));
    // Runs first so that WS-Addressing headers for an outbound async call are on the message
    // before any callback processing inspects its headers.
    handleOutboundAsyncRequest(context, message);
    // Handle callback invocation
    handleCallbackInvokeRequest(context, message);
    
    // Runs after the callback rewrite. When dynamic invoke is enabled, it sets endpointURL and
    // operationPath again, so its values replace any taken from ReplyTo/Action headers.
    overrideEndpointDetails(context);

    Map connectionProps = context.getCloudConnectionProperties();
    String security = (String)connectionProps.get("security");
    String suppressTS = (String)connectionProps.get("suppressTimestampForRequest");
    String targetWSDLURL = (String)connectionProps.get("targetWSDLURL");
    // endpointURL is read only after all rewrites, so the warnings below and the protocol check
    // use the final endpoint.
    Map updatedOpProps = context.getCloudOperationProperties();
    String endpointURL = (String)updatedOpProps.get("endpointURL");
    if(isCallbackInvoke) {
        String protocol = getProtocol(endpointURL);
        String targetWsdlProtocol = getProtocol(targetWSDLURL);
        if(targetWsdlProtocol != null && !targetWsdlProtocol.startsWith(PROTOCOL_HTTP))
            security = PolicyBasedAuthenticationSchemeEC.getOutboundSecurityPolicy(protocol, security, suppressTS, isCallbackInvoke);
    }

    // A missing security property adds no header and only logs a warning (else branch below).
    if(security != null) {
        // With policy NONE, no security header is added and the method returns. An Authorization
        // protocol header already on the message only triggers a warning here.
        if (security.equalsIgnoreCase(SecurityPolicy.NONE.getID())) {
            boolean isAuthHeaderExists = isHTTPHeaderExists(message, AUTHORIZATION);
            if(isAuthHeaderExists) 
                context.getLoggingService().logWarning("Overriding Auth Header for No Security for the cloud application request message with endpointURL: " + endpointURL);
            return;
        } else if (security.equals("oracle/wss_http_token_client_policy") || security.equals("oracle/http_basic_auth_over_ssl_client_policy")) {
            // Both HTTP token and basic-auth policies use an Authorization HTTP header and no SOAP
            // security header. A null header, returned when there are no credentials, adds
            // nothing.
            MessageHeader header = createHTTPHeaders(context, authManager);
            addAuthorizationHTTPHeader(message,header);
        }else if (security.equals("oracle/wss_http_token_over_ssl_client_policy")) {
            // Add both http token and timestamp header
            MessageHeader header = createHTTPHeaders(context, authManager);
            // This policy needs both an Authorization HTTP header and a WS-Security header that
            // holds only a Timestamp.
            addAuthorizationHTTPHeader(message,header);
            header =
                    createWSSTimeStampHeader(context, authManager);
            message.addMessageHeader(header);
        } else {
            // Any other named policy gets a UsernameToken WS-Security header. The Timestamp is
            // left out only when suppressTimestampForRequest parses as "true", ignoring case.
            MessageHeader header =
                    createWSSHeader(context, authManager, Boolean.parseBoolean(suppressTS));
            message.addMessageHeader(header);
        }
    } else {
        // The string concatenation prints "null" for the policy here, since this branch is reached
        // only when the property is absent.
        context.getLoggingService().logWarning("Unable to configure security header with security: " + security + " for the cloud application request message with endpointURL: " + endpointURL);
    }
  }
  
  /**
   * Only headers targeted at the protocol (HTTP) layer count, and names match ignoring case. A
   * SOAP header with the same name returns false.
   */
  private boolean isHTTPHeaderExists(CloudMessage message, String headerName) {

      List<MessageHeader> msgHeaders = message.getHeaders();
      if (msgHeaders != null && msgHeaders.size() > 0) {
          for (MessageHeader msgHeader : msgHeaders) {
              if(msgHeader.getTarget().equals(MessageHeader.TARGET.PROTOCOL) && msgHeader.getHeaderName().equalsIgnoreCase(headerName)) {
              return true;
          }
          }
      }
      
      return false;
    }
    
    /**
     * When a protocol header with the same name is already present, it is removed by name first,
     * so the message carries the new Authorization value instead of two. A null header or a null
     * header list leaves the message unchanged.
     */
    private void addAuthorizationHTTPHeader(CloudMessage message, MessageHeader header) {

        if(header != null) {
            boolean authHeaderExists = isHTTPHeaderExists(message, header.getHeaderName());
            List<MessageHeader> msgHeaders = message.getHeaders();
            if (msgHeaders != null) {
                if(authHeaderExists)
                    message.removeMessageHeader(header.getHeaderName());
                message.addMessageHeader(header);
            }
        }
    }

    private String getProtocol(String endpointURL) {
        int idx = endpointURL.indexOf(":");
        if(idx > 0)
            return endpointURL.substring(0, idx);
        else
            return endpointURL;
    }
    
    /**
     * Context objects here are expected to be Strings; "true" in any case enables the flag, and an
     * absent object or any other text gives false.
     */
    private boolean isPropertyEnabled(CloudInvocationContext context, String propName) {
    
        Object propValue = context.getContextObject(propName);
        if(propValue != null)
            return Boolean.parseBoolean((String)propValue);
        
        return false;
    }
    
    
  /**
   * Create WS-Security Header
   *
   * @param context
   * @param authManager
   * @return
   */
  private MessageHeader createWSSHeader(CloudInvocationContext context,
                                        AuthenticationManager authManager,
                                        boolean suppressTimestamp) throws CloudInvocationException  {
          
      // Builds a wsse:Security header containing a UsernameToken (Username, Password, an optional
      // Nonce and an optional Created) and, unless suppressed, a wsu:Timestamp added to the
      // builder before the token. Any exception is converted to CloudInvocationException.
      try {
        QName wssHeaderName =
          new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","Security","wsse");
        // A new formatter is made per call and set to GMT, so the literal 'Z' suffix matches the
        // zone and times carry millisecond precision.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        SOAPHeaderBuilder builder =
          new SOAPHeaderBuilder(wssHeaderName,true,null);
        QName wssUserNameToken =
          new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                    "UsernameToken", "wsse");
        QName wssUserName =
          new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                    "Username", "wsse");
        QName wsspassword =
          new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                    "Password", "wsse");
        
        // Both helpers prefer non-empty per-call Username/Password context objects over the
        // connection's values when dynamic invoke is enabled.
        String userName = getUsernameProperty(context);

        String password = getPasswordProperty(context);
        
        MessageHeader messageHeader =
          builder.createHeader(wssUserNameToken);
        // The wsu:Id uses the shared counter, so ids differ between headers built in the same
        // process.
        messageHeader.addHeaderAttribute("wsu:Id","UsernameToken-" +
                                         Integer.toString(counter++));
        
        MessageHeader usernameHeader =
          builder.createHeader(wssUserName, userName);
          
        messageHeader.addChild(usernameHeader);
          
        MessageHeader passwordHeader =
          builder.createHeader(wsspassword, password);
          // The PasswordText type tells the receiver that the element holds the password itself
          // rather than a digest.
          passwordHeader.addHeaderAttribute("Type","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
        
        messageHeader.addChild(passwordHeader);
        
        // Setting the "ignoreNonce" context object to "true" drops the Nonce for services that
        // reject it.
        boolean ignoreNonce = isPropertyEnabled(context, "ignoreNonce");
        
        if(!ignoreNonce) {
        
        QName nonce = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","Nonce","wsse");
        // The nonce is a random integer written in decimal and then Base64-encoded. For example,
        // 42 becomes "42", whose two ASCII bytes encode to "NDI=".
        MessageHeader nonceHeader = builder.createHeader(nonce, new String(Base64.encode(getRandomString().getBytes())));
        nonceHeader.
          addHeaderAttribute("EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
          
        messageHeader.addChild(nonceHeader);
        
        }

        // One instant serves as Created in both the UsernameToken and the Timestamp, so the two
        // values always match.
        Date dNow = new Date();

        QName dt = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd","Created", "wsu");
        // This single Created header object may be attached under both UsernameToken and Timestamp
        // below.
        MessageHeader createdHeader = builder.createHeader(dt,sdf.format(dNow));

        // The "ignoreCreated" context object removes Created from the UsernameToken only; the
        // Timestamp still gets it when timestamps are not suppressed.
        boolean ignoreCreated = isPropertyEnabled(context, "ignoreCreated");
        if(!ignoreCreated)
            messageHeader.addChild(createdHeader);

        if(!suppressTimestamp) {
            
            QName wssTimestampToken =
              new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Timestamp", "wsu");
            MessageHeader timestampHeader =
              builder.createHeader(wssTimestampToken);
            timestampHeader.addHeaderAttribute("wsu:Id","TS-" +
                                             Integer.toString(counter++));
            timestampHeader.addChild(createdHeader);
            // Expires is computed from a fresh clock reading, so it is one hour plus a few
            // milliseconds after Created.
            Date dLater = getLaterTime();
            dt = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd","Expires", "wsu");
            MessageHeader expiresHeader =
              builder.createHeader(dt,sdf.format(dLater));
            timestampHeader.addChild(expiresHeader);
            // The Timestamp is added to the builder before the UsernameToken (added at the end),
            // so it comes first among the Security header's children.
            builder.addChild(timestampHeader);
        }

        builder.addChild(messageHeader);

        // The debug output is taken before the xmlns:wsu declaration below is added, so it does
        // not show that attribute.
        MessageHeader wssHeader = builder.build();
        if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            context.getLoggingService().logDebug("createWSSHeader - " + wssHeader.toString());
        }
        // Declares the wsu prefix on the Security element because its descendants use it for Id,
        // Timestamp, Created and Expires.
        wssHeader.addHeaderAttribute("xmlns:wsu",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        return wssHeader;
      } catch (Exception e) {
          context.getLoggingService().logError("Cannot create a valid ws-security header for the cloud application request message. Please provide valid security information in the adapater connection configuration or consult the adapter user guide.", e.getCause());
          // The original exception's text is appended to the message, since the exception itself
          // is not chained as a cause.
          throw new CloudInvocationException("Error while creating valid WS-security Header. Please consult adapter user guide for providing valid security information or check logs." + e);
      }
  }

  /**
   * Builds a wsse:Security header holding only a wsu:Timestamp with Created set to now and Expires
   * one hour later, using the same id scheme, formatter and wsu declaration as createWSSHeader. It
   * is used together with an Authorization HTTP header.
   */
  private MessageHeader createWSSTimeStampHeader(CloudInvocationContext context,
                                        AuthenticationManager authManager) throws CloudInvocationException  {

      try {
        QName wssHeaderName =
          new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","Security","wsse");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        SOAPHeaderBuilder builder =
          new SOAPHeaderBuilder(wssHeaderName,true,null);
          
        QName wssTimestampToken =
          new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Timestamp", "wsu");
        MessageHeader timestampHeader =
          builder.createHeader(wssTimestampToken);
        // Takes the next shared counter value, so consecutive timestamp headers get ids like TS-6
        // and then TS-7.
        timestampHeader.addHeaderAttribute("wsu:Id","TS-" + Integer.toString(counter++));

        Date dNow = new Date();

        QName dt = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd","Created", "wsu");
        MessageHeader createdHeader = builder.createHeader(dt,sdf.format(dNow));

        timestampHeader.addChild(createdHeader);
        Date dLater = getLaterTime();
        dt = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd","Expires", "wsu");
        MessageHeader expiresHeader =
          builder.createHeader(dt,sdf.format(dLater));
        timestampHeader.addChild(expiresHeader);
        builder.addChild(timestampHeader);

        MessageHeader wssHeader = builder.build();
        if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            context.getLoggingService().logDebug("createWSSHeader - " + wssHeader.toString());
        }
        wssHeader.addHeaderAttribute("xmlns:wsu",
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        return wssHeader;
      } catch (Exception e) {
          context.getLoggingService().logError("Cannot create a valid ws-security header for the cloud application request message. Please provide valid security information in the adapater connection configuration or consult the adapter user guide.", e.getCause());
          throw new CloudInvocationException("Error while creating valid WS-security Header. Please consult adapter user guide for providing valid security information or check logs." + e);
      }
  }

  /**
   * Create HTTP Header
   *
   * @param authManager
   * @return
   */
  private MessageHeader createHTTPHeaders(CloudInvocationContext context,
                                          AuthenticationManager authManager) throws CloudInvocationException {
              
    // A null property map yields no header, and the caller then adds nothing. The map itself is
    // not used further; credentials are read through the helper methods.
    Map<String, String> authProperties =
      authManager.getAuthenticationProperties();
    if (authProperties == null) {
      return null;
    }
    
    String userName = getUsernameProperty(context);

    String password = getPasswordProperty(context);

    String authToken = null;
    // Basic credentials need both values. Example: "u" and "p" become "u:p", which Base64-encodes
    // to "dTpw", giving "Basic dTpw".
    if((userName != null) && (password != null)) {
        String authString = userName + ":" + password;
        authToken = "Basic " + DatatypeConverter.printBase64Binary(authString.getBytes());
    }
    
    // With dynamic invoke, a per-call "Authorization" context object replaces the computed token
    // only when it starts with "Basic ". A value such as "Bearer abc" is ignored and the
    // connection credentials are used.
    boolean isDynamicInvokeEnabled = Boolean.parseBoolean(context.getCloudOperationProperties().get("dynamicInvokeEnabled"));
    if (isDynamicInvokeEnabled) {
        String authValue =
          (String)context.getContextObject(AUTHORIZATION);
        if (authValue != null && !authValue.isEmpty()) {

            if (authValue.startsWith("Basic ")) {
                authToken = authValue;
            }
        }
    } 
    
    // The header is returned only when a token exists; without credentials and without a dynamic
    // Basic value, the result is null.
    if(authToken != null) {
        HTTPHeaderBuilder headerBuilder = new HTTPHeaderBuilder();
        headerBuilder.setName(AUTHORIZATION);
        headerBuilder.addValue(authToken);
        
        return headerBuilder.build();
    }
    
    return null;
  }
  
  /**
   * Get Random Generated String
   *
   * @return
   */
  private String getRandomString() {
    // nextInt(999999999) yields 0 to 999999998, written without padding, so the string has one to
    // nine digits.
    return String.valueOf(RANDOM.nextInt(999999999));
  }
  
  /**
   * Gets Time Expiration 1 Hour from the Current Time
   *
   * @return
   */
  private Date getLaterTime() {
    // The calendar runs in the default time zone, but adding one hour shifts the instant by
    // exactly one hour, and the caller formats it in GMT.
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    cal.add(Calendar.HOUR_OF_DAY, 1);
    return cal.getTime();
  }
  
  /**
   * Handle outbound async request message headers
   *
   * @param context
   * @param message
   */
  private void handleOutboundAsyncRequest(CloudInvocationContext context,
                                          CloudMessage message) throws CloudInvocationException {
                                              
    Map operationProps =
      context.getCloudOperationProperties();
    // Any non-null callbackOperation value marks the request as an outbound async call that needs
    // WS-Addressing headers.
    Object callBackOperation = operationProps.get("callbackOperation");
    
    // If callBack Operation exists, then it is handling Async Request
      if (callBackOperation != null) {
          String intFlowName = (String)operationProps.get("callbackFlowName");
          String intFlowVersion = (String)operationProps.get("callbackFlowVersion");
          // Callback flow connection type
          String intFlowConnType = "soap";
          
          String baseLBRUrl = CommonUtils.getBaseURLs(true);

          if (baseLBRUrl == null || baseLBRUrl.startsWith("https://null")
              || baseLBRUrl.contains(":0")) {
              throw new CloudInvocationException("Error while creating valid WS-Addressing Header. Unable to construct callback endpoint with base url value " + baseLBRUrl);
          }
          // The flow name and version both identify the callback endpoint, so either one missing
          // aborts the request.
          if(intFlowName == null || intFlowVersion == null)
              throw new CloudInvocationException("Error while creating valid WS-Addressing Header. Please consult adapter user guide for providing valid integration flow information in the adapater design time or check logs.");
            // Only the first two characters of the version are used. For example, "01.00.0000"
            // becomes "01".
            intFlowVersion = intFlowVersion.substring(0, 2);
            
          // The trailing "/" is appended to the endpoint URL returned for the SOAP callback flow.
          String replyToAddress = CommonUtils.getEndpointURL(EndpointType.SOAP,  intFlowConnType , intFlowName,
                  intFlowVersion, true) + "/";
          String action = (String)operationProps.get("operationPath");

          MessageHeader wsaReplyToHeader =
              createWSAddressingReplyToHeader(replyToAddress);
          message.addMessageHeader(wsaReplyToHeader);
          
          // Action is optional: an absent or empty operationPath adds only ReplyTo and MessageID.
          if(action != null && !action.isEmpty()) {
              MessageHeader wsaActionHeader =
                createWSAddressingActionHeader(action);
              message.addMessageHeader(wsaActionHeader);
          }
          
          // A fresh random UUID per request lets the callback be matched to this request. It is
          // logged at debug level for tracing.
          String messageID = UUID.randomUUID().toString();
          
          if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
              context.getLoggingService().logDebug("MessageID sent in request - " + messageID);
          }
            
          MessageHeader wsaMessageIDHeader = createWSAddressingMessageIDHeader(messageID);
          message.addMessageHeader(wsaMessageIDHeader);
          
      }
  }

  /**
   * ReplyTo is a container element; the address is carried in its nested wsa:Address child, which
   * handleCallbackInvokeRequest reads back on the inbound side.
   */
  private MessageHeader createWSAddressingReplyToHeader(String replyToAddress) throws CloudInvocationException {
      QName wsaReplyTo = new QName("http://www.w3.org/2005/08/addressing", "ReplyTo", "wsa");
      SOAPHeaderBuilder builder = new SOAPHeaderBuilder(wsaReplyTo, true, null);
      QName wsaReplyToAddress = new QName("http://www.w3.org/2005/08/addressing", "Address", "wsa");
      MessageHeader replyToAddressHeader = builder.createHeader(wsaReplyToAddress, replyToAddress);
      
      builder.addChild(replyToAddressHeader);
      return builder.build();
  }

  /**
   * Action and MessageID below are simple elements whose text content is the given string.
   */
  private MessageHeader createWSAddressingActionHeader(String action) throws CloudInvocationException {
      QName wsaAction = new QName("http://www.w3.org/2005/08/addressing", "Action", "wsa");
      SOAPHeaderBuilder builder = new SOAPHeaderBuilder(wsaAction, true, null);
      builder.setValue(MessageType.STRING, action);
      
      return builder.build();
  }
    
  private MessageHeader createWSAddressingMessageIDHeader(String messageID) throws CloudInvocationException {
      QName wsaMsgId = new QName("http://www.w3.org/2005/08/addressing", "MessageID", "wsa");
      SOAPHeaderBuilder builder = new SOAPHeaderBuilder(wsaMsgId, true, null);
      builder.setValue(MessageType.STRING, messageID);
            
      return builder.build();
  }
    
  
  private void handleCallbackInvokeRequest(CloudInvocationContext context,
                                    CloudMessage message) throws CloudInvocationException {
      Map connectionProps = context.getCloudConnectionProperties();
      Map operationProps =
        context.getCloudOperationProperties();
      // Starts from the connection's endpointURL, so the missing-header error below is raised only
      // when neither that property nor a usable Address value exists.
      String replyToAddress = (String)connectionProps.get("endpointURL");
      boolean isCallbackInvoke = Boolean.parseBoolean((String)operationProps.get("inboundAsyncEnabled"));      
      if(isCallbackInvoke) {
          if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
              context.getLoggingService().logDebug("Existing endpointURL - " + replyToAddress);
          }
          
          List<MessageHeader> msgHeaders = message.getHeaders();
          // Header names are compared ignoring case. If several ReplyTo headers or Address
          // children occur, the last non-empty Address is the one left in endpointURL.
          for (MessageHeader msgHeader : msgHeaders) {
              if (msgHeader.getHeaderName().equalsIgnoreCase("ReplyTo")) {
                  List<MessageHeader> childMsgHeaders = msgHeader.getChildren();
                  for (MessageHeader childMsgHeader : childMsgHeaders) {
                      if(childMsgHeader.getHeaderName().equalsIgnoreCase("Address")) {
                          // The Address value replaces replyToAddress even when it is null, so an
                          // Address header without a value leads to the missing-header error.
                          replyToAddress = (String)childMsgHeader.getValue();
                          if(replyToAddress != null && replyToAddress.length() > 0) {
                            // The reply address becomes the endpoint for this invocation, so the
                            // callback is sent to the caller's ReplyTo address.
                            operationProps.put("endpointURL", replyToAddress);
                          }
                      }
                  }
              } else if (msgHeader.getHeaderName().equalsIgnoreCase("Action")) {
                  // Use the callback's action as the SOAP action
                  String actionValue = (String)msgHeader.getValue();
                  if(actionValue != null && actionValue.length() > 0) {
                    // A non-empty Action replaces operationPath, so the callback uses the caller's
                    // action as its SOAP action.
                    operationProps.put("operationPath", actionValue);
                  }
              }
          }
          
          // The error uses the localized ERR_REQUIRED_HEADER_MISSING message with "ReplyTo
          // -->Address" as the missing header name.
          if(replyToAddress == null) {
              String missingHeaderName = "ReplyTo" + " -->" + "Address";
              
              throw new CloudInvocationException(new ErrorDetail(CloudAdapterErrorCode.getLocalizedMessage(CloudAdapterErrorCode.ERR_REQUIRED_HEADER_MISSING.getResourceBundle(),
                                                                                                                              CloudAdapterErrorCode.ERR_REQUIRED_HEADER_MISSING.getMessageId() ,new String[]{ missingHeaderName }),
                                                                                                                  CloudAdapterErrorCode.ERR_REQUIRED_HEADER_MISSING.getErrorCode()));
          }
          
          if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
              context.getLoggingService().logDebug("Overridden endpointURL - " + replyToAddress);
          } 

          // Both headers are removed after their values are copied into the operation properties.
          message.removeMessageHeader("ReplyTo");
          message.removeMessageHeader("Action");
      }
  }
  
  /**
   * Runs only when dynamicInvokeEnabled parses as true. A non-empty "EndpointURI" context object
   * sets endpointURL; otherwise endpointURL is reset to the connection's value, or kept if that is
   * null. A non-empty "SoapAction" sets operationPath; otherwise it is restored from
   * actualOperationPath, which can be null.
   */
  private void overrideEndpointDetails(CloudInvocationContext context) throws CloudInvocationException {
      Map operationProps =
      context.getCloudOperationProperties();
      
      String existingEndpointURLFromConnProps = context.getCloudConnectionProperties().get("endpointURL");
      String existingEndpointURLFromOpProps = (String)operationProps.get("endpointURL");
      String existingSoapActionFromOpProps = (String)operationProps.get("operationPath");
      String actualSoapActionFromOpProps = (String)operationProps.get("actualOperationPath");

      // This check reads the same flag as createHTTPHeaders and the credential helpers, so one
      // switch enables all per-call overrides.
      boolean isDynamicInvokeEnabled = Boolean.parseBoolean((String)operationProps.get("dynamicInvokeEnabled"));
      
      if(isDynamicInvokeEnabled) {
          if (context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
              context.getLoggingService().logDebug("endpointURL from connection props - " + existingEndpointURLFromConnProps);
              context.getLoggingService().logDebug("endpointURL from operation props - " + existingEndpointURLFromOpProps);
          }
          String cnctvtyPropsEndpointURI = (String)context.getContextObject("EndpointURI");
          if (cnctvtyPropsEndpointURI != null && !cnctvtyPropsEndpointURI.isEmpty()) {
              if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                  context.getLoggingService().logDebug("overridden from connection props - " + existingEndpointURLFromConnProps + " to " + cnctvtyPropsEndpointURI);
              }

              operationProps.put("endpointURL", cnctvtyPropsEndpointURI);
          } else {
                if (context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                    context.getLoggingService().logDebug("resetting to connection props - " + existingEndpointURLFromConnProps + " from " + existingEndpointURLFromOpProps);
                }

                if(existingEndpointURLFromConnProps == null) {
                    
                    if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                        context.getLoggingService().logDebug("resetting to latest value in operation props - " + existingEndpointURLFromOpProps);
                    }
                    
                    // Puts back the value already there, so the endpoint set earlier in this call,
                    // for example by a callback ReplyTo, stays in place.
                    operationProps.put("endpointURL", existingEndpointURLFromOpProps);             
                } else {
                    
                    if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                        context.getLoggingService().logDebug("resetting to connection props - " + existingEndpointURLFromConnProps + " from " + existingEndpointURLFromOpProps);
                    }
                    
                    // Undoes any endpoint left by an earlier dynamic call, because the same
                    // operation properties can be reused across invocations.
                    operationProps.put("endpointURL", existingEndpointURLFromConnProps);
                }
            }
            
            String cnctvtyPropsSoapAction = (String)context.getContextObject("SoapAction");
            
            if (cnctvtyPropsSoapAction != null && !cnctvtyPropsSoapAction.isEmpty()) {
              if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                  context.getLoggingService().logDebug("overridden from operation props - " + existingSoapActionFromOpProps + " to " + cnctvtyPropsSoapAction);
              }    
              
              operationProps.put("operationPath", cnctvtyPropsSoapAction);
            } else {
                if(context.getLoggingService().isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
                    context.getLoggingService().logDebug("resetting to operation props - " + actualSoapActionFromOpProps + " from " + existingSoapActionFromOpProps);
                }
                // Restoring from actualOperationPath also replaces an action taken from a callback
                // Action header. Example: with actualOperationPath "urn:getX" and no SoapAction,
                // operationPath becomes "urn:getX".
                operationProps.put("operationPath", actualSoapActionFromOpProps);
                
            }
      }
  }
  
  /**
   * Starts from the connection's "username" authentication property; with dynamic invoke, a
   * non-empty "Username" context object replaces it. An empty dynamic value falls back to the
   * connection value.
   */
  private String getUsernameProperty(CloudInvocationContext context) throws CloudInvocationException  {
  
      Map operationProps = context.getCloudOperationProperties();
      AuthenticationManager authManager = context.getAuthenticationManager();
      boolean isDynamicInvokeEnabled = Boolean.parseBoolean((String)operationProps.get("dynamicInvokeEnabled"));
      Map<String, String> authProperties = authManager.getAuthenticationProperties();    
      String username = authProperties.get("username");
    
      if(isDynamicInvokeEnabled) {
        String dynamicUsername = (String)context.getContextObject("Username");
        if(dynamicUsername != null && !dynamicUsername.isEmpty()) {
            username = dynamicUsername;
        }
      }

      return username;
  }

  /**
   * Same rule as the username: the "Password" context object wins only when dynamic invoke is on
   * and the value is non-empty.
   */
  private String getPasswordProperty(CloudInvocationContext context) throws CloudInvocationException {
      
      Map operationProps = context.getCloudOperationProperties();
      AuthenticationManager authManager = context.getAuthenticationManager();

      boolean isDynamicInvokeEnabled = Boolean.parseBoolean((String)operationProps.get("dynamicInvokeEnabled"));
      Map<String, String> authProperties = authManager.getAuthenticationProperties();
      String password = authProperties.get("password");

    
      if(isDynamicInvokeEnabled) {
        String dynamicPassword = (String)context.getContextObject("Password");
        if(dynamicPassword != null && !dynamicPassword.isEmpty())
            password = dynamicPassword;
      }
      
      return password;
  }

  /**
   * Builds the attachment path info for the request xpath and stores it in the context.
   *
   * @param context
   * @param reqXpath
   * @return 
   */
    private BinaryElementPathInfo prepareAttachmentInfo(CloudInvocationContext context, String reqXpath) throws CloudInvocationException {        
        // The single request XPath is stored as the only path under the key "GenericRequest", with
        // an empty prefix map. No namespace prefixes are registered here for resolving the path.
        HashMap xpaths = new HashMap();
        ArrayList paths = new ArrayList();
        HashMap prefixes = new HashMap();
        BinaryElementPathInfo elemInfo = null;
        
        CloudAdapterLoggingService logger = context.getLoggingService();
        
        if(logger.isLevel(CloudAdapterLoggingService.Level.DEBUG)) {
            logger.logDebug("Attachment xpath for outbound soap request is - " + reqXpath);
        }
        
        try {            
            paths.add(reqXpath);
            xpaths.put("GenericRequest", paths);
            elemInfo = new BinaryElementPathInfo(xpaths, prefixes);
            // Stored under "attachmentLocation", where later processing of the request can find
            // which element holds binary content.
            context.setContextObject("attachmentLocation", elemInfo);
        } catch (Exception ex) {
            logger.logError("An error occurred while preparing the attachment info for the outbound request.", ex.getCause());
            throw new CloudInvocationException("An error occurred while preparing the attachment info for the outbound request." , ex);
        } 
        
        return elemInfo;
        
    }
   
   /**
    * Session management is switched on when the integration WSDL declares a Cookie request header
    * or a Set-Cookie response header. This method sets the flag only to true and never clears it.
    */
   private void configureCookieManagement(CloudInvocationContext context) {
        Definition def = context.getIntegrationWSDL();
        boolean hasCookieRequestHeader = isCookieHeaderAvailable(def, true);
        boolean hasCookieResponseHeader = isCookieHeaderAvailable(def, false);
        if (hasCookieRequestHeader || hasCookieResponseHeader)
            context.setContextObject("enableSessionManagement", true);
    }
    
    private boolean isCookieHeaderAvailable(Definition def, boolean isRequest) {
    
        boolean cookieHeaderAvailable = false;
        String headerName = isRequest ?"Cookie":"Set-Cookie";
 
        cookieHeaderAvailable = isHeaderAvailable(def, isRequest, "HTTPHeaders", headerName);
        // The |= operator evaluates both header maps, so a cookie header declared in either the
        // standard or the custom HTTP header list counts.
        cookieHeaderAvailable |= isHeaderAvailable(def, isRequest, "CustomHTTPHeaders", headerName);
        
        return cookieHeaderAvailable;
    }
    
    /**
     * Returns false when there is no WSDL or its header map is empty. Otherwise, each entry under
     * the given key is a String array whose first element is the header name, compared ignoring
     * case.
     */
    private boolean isHeaderAvailable(Definition def, boolean isRequest, String headerMapKey, String headerName) {
        boolean cookieHeaderAvailable = false;
        
        if (def != null) {
            Map headersMap = CloudAdapterUtil.getHeadersMap(def,false,isRequest);

            List<String[]> headerValues = new ArrayList<String[]>();
        
            if ((headersMap != null) && (!headersMap.isEmpty())){
                headerValues = (List)headersMap.get(headerMapKey);
                // The loop does not stop at the first match, but the result is the same because
                // the flag is only ever set to true.
                for(String[] headerValueFromMap : headerValues){
                    if ((headerValueFromMap[0].equalsIgnoreCase(headerName))){
                            cookieHeaderAvailable = true;
                    }    
                }
            }
        }    

        return cookieHeaderAvailable;
    }

}
