/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.cloud.connectivity;

public enum SecurityPolicy {
    NONE("NONE");

    private final String id;

    SecurityPolicy(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }
}
