// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib, not served by any registry.
package com.appsflyer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the AppsFlyer SDK's AppsFlyerLib (not served by any registry): only the members
 * the SDK calls. setAdditionalData keeps a copy of the map it is given in additionalData.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** The custom data last passed to setAdditionalData, null before the first call. */
    public volatile Map<String, Object> additionalData;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * Only kept here; the real SDK sends it on.
     */
    public void setAdditionalData(Map<String, Object> customData) {
        additionalData = customData == null ? null : new HashMap<>(customData);
    }
}
