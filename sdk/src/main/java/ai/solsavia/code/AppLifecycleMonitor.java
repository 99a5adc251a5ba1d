package ai.solsavia.code;

import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.OnAppStatusChangedListener;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.utils.ContextUtils;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers the SDK's activity tracker with the Application (once) and renews the session when
 * the app comes back after more than the session's idle timeout in the background.
 */
public class AppLifecycleMonitor implements OnAppStatusChangedListener {

    private static final class InstanceHolder {
        static final AppLifecycleMonitor INSTANCE = new AppLifecycleMonitor();
    }

    private final AtomicBoolean started = new AtomicBoolean(false);

    // elapsedRealtime when the app last went to the background, 0 while in the foreground
    private volatile long backgroundTime = 0L;

    private AppLifecycleMonitor() {
    }

    public static AppLifecycleMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void start() {
        Application application = ContextUtils.getApplication();
        // Returns before started is set, so a later call can still register.
        if (application == null) {
            DevLogKt.logW("AppLifecycleMonitor start: no Application");
            return;
        }
        // Only the first caller registers, even when calls race.
        if (!started.compareAndSet(false, true)) return;
        LifecycleManager.registerLifecycleCallback(application);
        LifecycleManager.addOnAppStatusChangedListener(this);
    }

    @Override
    public void onForeground(Activity activity, boolean isFirst) {
        // Read and reset first, so each background period counts once. 0 means nothing was
        // recorded, as on the first foreground.
        long leftAt = backgroundTime;
        backgroundTime = 0L;
        if (leftAt <= 0L) return;
        SessionManager session = SessionManager.InstanceHolder.INSTANCE;
        // Only a session that exists is renewed; init creates the first one.
        if (TextUtils.isEmpty(session.sessionId)) return;
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime keeps counting through device sleep. For example, left at 10000 and back
        // at 1910000 is 1900000 ms; with an idleTimeout of 1800000 that renews the session.
        if (now - leftAt > session.idleTimeout) {
            session.sessionId = UUID.randomUUID().toString();
            session.startTime = now;
            DevLogKt.logD("AppLifecycleMonitor session renewed after " + (now - leftAt) + " ms in background");
        }
    }

    @Override
    public void onBackground(Activity activity, boolean isLast) {
        backgroundTime = SystemClock.elapsedRealtime();
    }
}
