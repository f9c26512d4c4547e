/* Stand-in of the adapter runtime's SDK (the host that loads this plug-in): only what the plug-in and the host runner call. */
package oracle.tip.tools.ide.adapters.cloud.api.connection;

public final class PolicyBasedAuthenticationSchemeEC {
    private PolicyBasedAuthenticationSchemeEC() {
    }

    /** The stand-in makes none of the host's policy decisions: it returns the policy it is given. */
    public static String getOutboundSecurityPolicy(String protocol, String security, String suppressTimestamp,
                                                   boolean isCallback) {
        return security;
    }
}
