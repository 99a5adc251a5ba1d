/*
 * Static entry point of the analytics SDK. Each public method passes its arguments unchanged to
 * the AnalyseManager singleton, so all state lives there: the app key, super properties, ignored
 * views and auto-track choices. This class keeps no state and checks no call order. The nested
 * AutoTrackEventType gives each auto-tracked category its own bit and maps the reserved event
 * names onto those bits. The same bits are read by InitConfig.isAutoTrack against the server's atk
 * mask.
 */
package ai.solsavia.analyse;

import ai.solsavia.analyse.core.AnalyseManager;

import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Public analytics facade; every call is handed to AnalyseManager.
 */
public class EmAnalytics {

    /**
     * Auto-track event types. Each value is one bit, matching the "atk" mask of the init config
     * and the groupType / eventType bits of autoTrack.
     */
    public enum AutoTrackEventType {
        /**
         * The values are 1, 2, 4 and 8, so they can be OR-ed together; install plus click gives
         * the mask 1 | 4 = 5.
         */
        TRACK_INSTALL(1),
        TRACK_CRASH(1 << 1),
        TRACK_CLICK(1 << 2),
        TRACK_SCREEN_VIEW(1 << 3);

        /**
         * This is the single bit that is tested against masks; it is not an ordinal.
         */
        private final int value;

        AutoTrackEventType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Maps an auto-tracked event name to its type; any other name gives null.
         */
        public static AutoTrackEventType autoTrackEventTypeFromEventName(String eventName) {
            // This guard is needed because a switch on a null String throws NullPointerException.
            if (eventName == null) {
                return null;
            }
            switch (eventName) {
                case "#app_install":
                    return TRACK_INSTALL;
                case "#app_crash":
                    return TRACK_CRASH;
                case "#app_click":
                    return TRACK_CLICK;
                // Page view and page leave share one type, so a single bit turns both on or off
                // together.
                case "#page_view":
                case "#page_leave":
                    return TRACK_SCREEN_VIEW;
                // Custom names such as "add_to_cart" land here, so they are never treated as
                // auto-tracked.
                default:
                    return null;
            }
        }
    }

    /**
     * The private constructor leaves static calls as the only way to use this class.
     */
    private EmAnalytics() {
    }

    /**
     * The key is forwarded as given; ExampleApp passes its manifest meta-data value, which may be
     * null when the entry is missing.
     */
    public static void init(String appKey) {
        AnalyseManager.getInstance().init(appKey);
    }

    public static void setTrackEventListener(TrackEventListener listener) {
        AnalyseManager.getInstance().setTrackEventListener(listener);
    }

    public static void signup(String signupType) {
        AnalyseManager.getInstance().signup(signupType);
    }

    public static void login(String loginId) {
        AnalyseManager.getInstance().login(loginId);
    }

    public static void logout() {
        AnalyseManager.getInstance().logout();
    }

    public static void track(String eventName, JSONObject properties) {
        AnalyseManager.getInstance().track(eventName, properties);
    }

    public static void trackIAP(double revenue, String currency, JSONObject properties) {
        AnalyseManager.getInstance().trackIAP(revenue, currency, properties);
    }

    public static void trackRevenue(String eventName, double revenue, String currency, JSONObject properties) {
        AnalyseManager.getInstance().trackRevenue(eventName, revenue, currency, properties);
    }

    /**
     * The page is typed Object, so either an Activity or a fragment can be passed.
     */
    public static void trackPageView(Object page) {
        AnalyseManager.getInstance().trackPageView(page);
    }

    public static void trackPageLeave(Object page) {
        AnalyseManager.getInstance().trackPageLeave(page);
    }

    public static void trackUser(EmUser user) {
        AnalyseManager.getInstance().trackUser(user);
    }

    public static void userSet(JSONObject properties) {
        AnalyseManager.getInstance().userSet(properties);
    }

    /**
     * Each value must be a Number; the types allow nothing else to reach AnalyseManager.
     */
    public static void userAdd(Map<String, ? extends Number> properties) {
        AnalyseManager.getInstance().userAdd(properties);
    }

    public static void userDelete() {
        AnalyseManager.getInstance().userDelete();
    }

    /**
     * With varargs, one call can remove several user properties; an empty call passes an empty
     * array.
     */
    public static void userUnset(String... propertyNames) {
        AnalyseManager.getInstance().userUnset(propertyNames);
    }

    public static void userSetOnce(JSONObject properties) {
        AnalyseManager.getInstance().userSetOnce(properties);
    }

    public static void userAppend(Map<String, List<Object>> properties) {
        AnalyseManager.getInstance().userAppend(properties);
    }

    public static void userUniqAppend(Map<String, List<Object>> properties) {
        AnalyseManager.getInstance().userUniqAppend(properties);
    }

    public static void setSuperProperties(JSONObject properties) {
        AnalyseManager.getInstance().setSuperProperties(properties);
    }

    public static JSONObject getSuperProperties() {
        return AnalyseManager.getInstance().getSuperProperties();
    }

    /**
     * Like userUnset, this takes any number of names in one call.
     */
    public static void unsetSuperProperty(String... superPropertyNames) {
        AnalyseManager.getInstance().unsetSuperProperty(superPropertyNames);
    }

    public static void clearSuperProperties() {
        AnalyseManager.getInstance().clearSuperProperties();
    }

    public static void timeEvent(String eventName) {
        AnalyseManager.getInstance().timeEvent(eventName);
    }

    public static String getSDKVersion() {
        return AnalyseManager.getInstance().getSDKVersion();
    }

    /**
     * InitConfig's atkf flag can make the server's atk mask decide auto-tracking instead of this
     * list.
     */
    public static void enableAutoTrack(List<AutoTrackEventType> eventTypeList) {
        AnalyseManager.getInstance().enableAutoTrack(eventTypeList);
    }

    /**
     * Both ints are AutoTrackEventType bit values, such as TRACK_CLICK.value() = 4.
     * InitConfig.isAutoTrack needs every set bit to be present in the atk mask.
     */
    public static void autoTrack(int groupType, int eventType, String eventName, JSONObject properties) {
        AnalyseManager.getInstance().autoTrack(groupType, eventType, eventName, properties);
    }

    public static void ignoreViewTypes(List<Class<?>> views) {
        AnalyseManager.getInstance().ignoreViewTypes(views);
    }

    public static void ignoreView(View view) {
        AnalyseManager.getInstance().ignoreView(view);
    }

    public static void ignoreAutoTrackScreens(List<Class<?>> activities) {
        AnalyseManager.getInstance().ignoreAutoTrackScreens(activities);
    }

    public static void setLogEnable(boolean enabled) {
        AnalyseManager.getInstance().setLogEnable(enabled);
    }

    public static void enableTrackScreenOrientation(boolean enable) {
        AnalyseManager.getInstance().enableTrackScreenOrientation(enable);
    }

    /**
     * ExampleRun calls this right after track so the event is sent without waiting for batching.
     */
    public static void flush() {
        AnalyseManager.getInstance().flush();
    }

    /**
     * The WebView's JavaScript events are saved on the same single thread as native events, which
     * keeps their order.
     */
    public static void setJsBridge(WebView webView) {
        AnalyseManager.getInstance().setJsBridge(webView);
    }

    public static void enableConversionDataSync(int syncOption, Object data) {
        AnalyseManager.getInstance().enableConversionDataSync(syncOption, data);
    }

    public static void enableThirdPartyDataSync(int syncOption, Map<String, Object> data) {
        AnalyseManager.getInstance().enableThirdPartyDataSync(syncOption, data);
    }

    public static void trackViewClick(View view) {
        AnalyseManager.getInstance().trackViewClick(view);
    }
}
