package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.utils.AppUtils;
import ai.solsavia.common.utils.DeviceUtils;
import ai.solsavia.common.utils.ExecutorUtils;

/**
 * Collects the stored device facts once per process, off the caller's thread: the device uid,
 * the first open time (recorded at the first start) and the HarmonyOS check.
 */
public class DeviceInfoCollector {

    private static final class InstanceHolder {
        static final DeviceInfoCollector INSTANCE = new DeviceInfoCollector();
    }

    private volatile boolean collected;

    private DeviceInfoCollector() {
    }

    public static DeviceInfoCollector getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void collect() {
        if (collected) return;
        // Set before the task runs, so a failed collection is not retried in this process.
        collected = true;
        ExecutorUtils.execute(() -> {
            try {
                // Return values are not used here. Any failure is only logged.
                DeviceUtils.getUUID();
                AppUtils.getFirstOpenTime();
                DeviceUtils.isHarmonyOS();
            } catch (Throwable t) {
                DevLogKt.logW("collect device info failed: ", t);
            }
        });
    }
}
