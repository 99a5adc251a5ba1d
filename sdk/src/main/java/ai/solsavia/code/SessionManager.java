package ai.solsavia.code;

/**
 * The current session: its id, its start (elapsedRealtime) and how long the app may stay in the
 * background before a new session starts (ms; the init config's "idle" replaces it).
 */
public class SessionManager {
    public volatile String sessionId;
    public volatile long startTime;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
     */
    public volatile long idleTimeout = 30 * 60 * 1000L;

    public static final class InstanceHolder {
        public static final SessionManager INSTANCE = new SessionManager();
    }

    /**
     * The single instance comes from InstanceHolder and is created when that holder class is first
     * used.
     */
    private SessionManager() {
    }
}
