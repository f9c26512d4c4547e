/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connector.api;

import java.util.HashMap;
import java.util.Map;

public class NamespaceManager {
    private final Map<String, String> prefixes = new HashMap<String, String>();

    /** One prefix per namespace: made the first time it is asked for, then reused. */
    public synchronized String getOrCreatePrefix(String namespace) {
        return prefixes.computeIfAbsent(namespace, ns -> "ns" + prefixes.size());
    }
}
