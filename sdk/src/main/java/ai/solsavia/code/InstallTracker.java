/*
 * Callers share Holder.INSTANCE, and its synchronized start() lets one thread at a time read the
 * stored flag, set it and hand the install event to AnalyseManager.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.utils.SPUtils;

/**
 * Sends "#app_install" once per install: a flag in the SDK's preferences remembers it was sent.
 */
public class InstallTracker {
    private static final String LOG_PREFIX = "InstallTracker: ";
    private static final String KEY_INSTALL_TRACKED = "key_install_tracked";

    public static final class Holder {
        public static final InstallTracker INSTANCE = new InstallTracker();
    }

    public synchronized void start() {
        if (SPUtils.getBoolean(KEY_INSTALL_TRACKED, false)) {
            DevLogKt.logD(LOG_PREFIX + "install already tracked");
            return;
        }
        // The flag is stored before the event is tracked, so even if trackInternal throws, the
        // install stays marked and is not sent again.
        SPUtils.putBoolean(KEY_INSTALL_TRACKED, true);
        AnalyseManager.getInstance().trackInternal("#app_install", null);
    }
}
