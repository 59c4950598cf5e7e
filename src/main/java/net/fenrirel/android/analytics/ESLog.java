package net.fenrirel.android.analytics;

public final class ESLog {
    public static boolean on = true;

    /**
     * The decryptedValue argument is ignored. Any value but "0", compared without case, leaves
     * logging on.
     */
    static boolean isLoggingEnabled(RemoteConfigXmlParser remoteConfig, String decryptedValue) {
        boolean isLoggingEnabled = true; // enabled unless the value is "0"
        String value = remoteConfig.itemString("logging_enabled");
        if (value.equalsIgnoreCase("0")) {
            isLoggingEnabled = false;
        }
        return isLoggingEnabled;
    }

    /**
     * Reads the item named by subscriberId, with fallback as the second argument.
     */
    static String getDecryptedValue(RemoteConfigXmlParser remoteConfig, String subscriberId, String fallback) {
        return remoteConfig.itemString(subscriberId, fallback);
    }
}
