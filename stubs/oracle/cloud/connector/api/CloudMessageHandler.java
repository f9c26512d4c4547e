/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.api;

public interface CloudMessageHandler {
    boolean handleRequestMessage(CloudInvocationContext context, CloudMessage message) throws CloudInvocationException;

    boolean handleResponseMessage(CloudInvocationContext context, CloudMessage message) throws CloudInvocationException;

    boolean handleErrorMessage(CloudInvocationContext context, CloudMessage message) throws CloudInvocationException;
}
