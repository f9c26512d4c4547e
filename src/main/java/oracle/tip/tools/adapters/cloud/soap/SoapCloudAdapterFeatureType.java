package oracle.tip.tools.adapters.cloud.soap;

/**
 * Features of the SOAP adapter that depend on the plug-in version; each knows the version from
 * which it is supported.
 */
public enum SoapCloudAdapterFeatureType {
    SOAP_ADAPTER_NAMED_FAULT_SUPPORT("2.0.0");

    private final String m_supportedFromVersion;

    SoapCloudAdapterFeatureType(String supportedFromVersion) {
        this.m_supportedFromVersion = supportedFromVersion;
    }

    public String getSupportedFromVersion() {
        return m_supportedFromVersion;
    }
}
