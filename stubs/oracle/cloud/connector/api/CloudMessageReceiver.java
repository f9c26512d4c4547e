/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.api;

public interface CloudMessageReceiver extends Runnable {
    /** Called by the host once the receiver is created, before the first message. */
    void activation() throws Exception;

    CloudMessage onMessage(CloudMessage message) throws Exception;

    void release();
}
