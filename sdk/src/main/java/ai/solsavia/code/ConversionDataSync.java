package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

import java.util.Map;

/**
 * Passes conversion / third-party data on by sync type: type 1 goes to AppsFlyer as its
 * additional data; other types have no channel here and are only logged.
 */
public class ConversionDataSync {
    public static final String TAG = "ConversionDataSync: ";

    @SuppressWarnings("unchecked")
    public static void syncData(int type, Object data) {
        // Type 1 is the only channel. Other types are only logged.
        if (type == 1) {
            if (data instanceof Map) {
                // Runs synchronously on the caller's thread. Failures are logged inside, not
                // thrown.
                new AppsFlyerDataSync((Map<String, Object>) data).syncAdditionalData();
            } else {
                DevLogKt.logW(TAG + "appsflyer data sync skipped, data is not a Map: " + data);
            }
        } else {
            DevLogKt.logD(TAG + "no data sync for type " + type);
        }
    }
}
