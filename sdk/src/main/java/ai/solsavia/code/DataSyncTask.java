package ai.solsavia.code;

import java.util.Map;

/**
 * Hands a data map to one third-party SDK.
 */
public abstract class DataSyncTask {
    public static final String LOG_PREFIX = "DataSyncTask: ";

    /**
     * Kept as given by the caller, not copied.
     */
    protected final Map<String, Object> dataMap;

    public DataSyncTask(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public abstract void syncAdditionalData();
}
