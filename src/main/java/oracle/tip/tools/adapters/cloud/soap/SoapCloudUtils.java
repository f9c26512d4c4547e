package oracle.tip.tools.adapters.cloud.soap;

import org.apache.commons.lang.StringUtils;

public class SoapCloudUtils {

    /**
     * True when the plug-in version is at least the feature's, compared number by number
     * ("2.10" is newer than "2.9", a missing number counts as 0); false when it is missing or blank.
     */
    public static boolean isFeatureSupported(SoapCloudAdapterFeatureType feature, String pluginVersion) {
        if (StringUtils.isBlank(pluginVersion)) {
            return false;
        }
        String[] version = pluginVersion.trim().split("\\.");
        String[] required = feature.getSupportedFromVersion().split("\\.");
        for (int i = 0; i < Math.max(version.length, required.length); i++) {
            int difference = number(version, i) - number(required, i);
            if (difference != 0) {
                return difference > 0;
            }
        }
        return true;
    }

    private static int number(String[] parts, int index) {
        return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
    }
}
