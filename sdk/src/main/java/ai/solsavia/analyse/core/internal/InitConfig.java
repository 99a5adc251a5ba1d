package ai.solsavia.analyse.core.internal;

import ai.solsavia.analyse.EmAnalytics;

import org.json.JSONObject;

/**
 * The init config the server answers (parsed by RequestBuilder.initFormat): debug, ssid, the
 * auto-track bit mask "atk" and whether it wins ("atkf"), session idle/quiet seconds, event
 * batching (mn events, ci seconds) and the in-app config.
 */
public class InitConfig {
    public enum CacheType {
        LOCAL,
        REMOTE
    }

    private String originalString;
    private int debug;
    private String ssid;
    /**
     * isAutoTrack takes an int, so only the low 31 bits of this mask can be queried.
     */
    private long autoTrackEvents;
    private int quiet;
    private int idle;
    private int atkf;
    private int mn;
    private int ci;
    private JSONObject iamConfig;
    /**
     * Null until setCacheType is called; null counts as local in isRemoteCache.
     */
    private CacheType cacheType;

    public String getOriginalString() {
        return originalString;
    }

    public void setOriginalString(String originalString) {
        this.originalString = originalString;
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int debug) {
        this.debug = debug;
    }

    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public void setAutoTrackEvents(long autoTrackEvents) {
        this.autoTrackEvents = autoTrackEvents;
    }

    public int getQuiet() {
        return quiet;
    }

    public void setQuiet(int quiet) {
        this.quiet = quiet;
    }

    public int getIdle() {
        return idle;
    }

    public void setIdle(int idle) {
        this.idle = idle;
    }

    public void setAtkf(int atkf) {
        this.atkf = atkf;
    }

    public int getMn() {
        return mn;
    }

    public void setMn(int mn) {
        this.mn = mn;
    }

    public int getCi() {
        return ci;
    }

    public void setCi(int ci) {
        this.ci = ci;
    }

    public JSONObject getIamConfig() {
        return iamConfig;
    }

    public void setIamConfig(JSONObject iamConfig) {
        this.iamConfig = iamConfig;
    }

    public void setCacheType(CacheType cacheType) {
        this.cacheType = cacheType;
    }

    /**
     * True for a config just fetched from the server, false for one loaded from the local cache.
     */
    public boolean isRemoteCache() {
        return cacheType == CacheType.REMOTE;
    }

    /**
     * atkf 1: the server's atk mask decides auto-tracking instead of enableAutoTrack.
     */
    public boolean isAutoTrackByServer() {
        // Any other value, including the default 0, gives false.
        return atkf == 1;
    }

    public boolean isAutoTrack(EmAnalytics.AutoTrackEventType eventType) {
        // A null type is never auto-tracked.
        return eventType != null && isAutoTrack(eventType.value());
    }

    /**
     * Every bit of eventType must be set in the atk mask.
     */
    public boolean isAutoTrack(int eventType) {
        // With mask 6 (binary 110), type 2 gives true and type 3 gives false, since 6 & 3 = 2. A
        // type of 0 or below is always false.
        return eventType > 0 && (autoTrackEvents & eventType) == eventType;
    }
}
