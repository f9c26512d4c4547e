/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.impl.soap;

import java.util.HashMap;

/** Where the binary (attachment) elements of a message are: xpaths by message, and their prefixes. */
public class BinaryElementPathInfo {
    private final HashMap xpaths;
    private final HashMap prefixes;

    public BinaryElementPathInfo(HashMap xpaths, HashMap prefixes) {
        this.xpaths = xpaths;
        this.prefixes = prefixes;
    }

    public HashMap getXpaths() {
        return xpaths;
    }

    public String toString() {
        return "BinaryElementPathInfo" + xpaths;
    }
}
