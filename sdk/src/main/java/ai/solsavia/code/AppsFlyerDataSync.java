/*
 * Pushes the inherited dataMap into the AppsFlyer SDK through reflection, so the library is needed
 * only at run time and not at compile time. It looks up the static getInstance and then calls
 * setAdditionalData with a Map parameter. If that signature is missing, it retries with a HashMap
 * parameter. Any other failure, including the class being absent, is logged instead of thrown.
 */
package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerDataSync extends DataSyncTask {
    public AppsFlyerDataSync(Map<String, Object> additionalDataMap) {
        super(additionalDataMap);
    }

    @Override
    public void syncAdditionalData() {
        try {
            Class<?> appsFlyerLibClass = Class.forName("com.appsflyer.AppsFlyerLib");
            Method getInstanceMethod = appsFlyerLibClass.getMethod("getInstance");
            // invoke receives null as the target because getInstance is static.
            Object appsFlyerLibInstance = getInstanceMethod.invoke(null);
            Method setAdditionalDataMethod = appsFlyerLibClass.getMethod("setAdditionalData", Map.class);
            setAdditionalDataMethod.invoke(appsFlyerLibInstance, dataMap);
            DevLogKt.logD(LOG_PREFIX + "appsflyer data synchronization success");
        } catch (NoSuchMethodException e) {
            // Fall back to the HashMap signature of setAdditionalData
            DevLogKt.logW(LOG_PREFIX + "appsflyer data synchronization NoSuchMethodException:" + e.getMessage());
            Map<String, Object> dataMap = this.dataMap;
            try {
                Class<?> appsFlyerLibClass = Class.forName("com.appsflyer.AppsFlyerLib");
                Method getInstanceMethod = appsFlyerLibClass.getMethod("getInstance");
                Object appsFlyerLibInstance = getInstanceMethod.invoke(null);
                Method setAdditionalDataMethod = appsFlyerLibClass.getMethod("setAdditionalData", HashMap.class);
                // If dataMap is not actually a HashMap, invoke throws and the catch below logs it.
                setAdditionalDataMethod.invoke(appsFlyerLibInstance, dataMap);
                DevLogKt.logD(LOG_PREFIX + "appsflyer data synchronization success");
            } catch (Throwable e1) {
                ErrorLogger.log(e1, new StringBuilder().append(LOG_PREFIX).append("appsflyer data synchronization error: "));
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder().append(LOG_PREFIX).append("appsflyer data synchronization error:"));
        }
    }
}
