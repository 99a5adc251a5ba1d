package ai.solsavia.sdk;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.EmUser;
import ai.solsavia.analyse.TrackEventListener;
import ai.solsavia.push.EmPush;
import ai.solsavia.push.PushMessageListener;
import ai.solsavia.push.iam.InAppMessageListener;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Public entry point of the SDK, forwarding to the analytics and push modules.
 */
@SuppressWarnings("unused")
public class EmSdk {
    /**
     * Initialize SDK
     *
     * @param appKey the app key
     */
    public static void init(String appKey) {
        // Other calls in this class pass straight through and depend on how EmAnalytics handles an
        // uninitialized SDK.
        EmAnalytics.init(appKey);
    }

    // region Analytics

    /**
     * Register service listener for event tracking
     *
     * @param listener the service listener
     */
    public static void setTrackEventListener(TrackEventListener listener) {
        EmAnalytics.setTrackEventListener(listener);
    }

    /**
     * Sign up with the given ID
     *
     * @param newAnonymousId ID of the person
     */
    public static void signup(String newAnonymousId) {
        EmAnalytics.signup(newAnonymousId);
    }

    /**
     * Log in with the user's ID
     *
     * @param loginId ID of the person
     */
    public static void login(String loginId) {
        EmAnalytics.login(loginId);
    }

    /**
     * Clear the loginId id so that this user becomes the unlogged
     */
    public static void logout() {
        EmAnalytics.logout();
    }

    /**
     * track event without properties
     *
     * @param eventName event name
     */
    public static void track(String eventName) {
        // Passes null properties to the two-argument overload.
        track(eventName, null);
    }

    /**
     * track event to remote server
     *
     * @param eventName  event name
     * @param properties properties
     */
    public static void track(String eventName, JSONObject properties) {
        EmAnalytics.track(eventName, properties);
    }

    /**
     * it is used for tracking the payment behaviors with order IDs
     *
     * @param price   real payment price
     * @param orderId order ID
     */
    public static void trackIAP(double price, String orderId) {
        // Passes null properties to the three-argument overload.
        trackIAP(price, orderId, null);
    }

    /**
     * it is used for tracking the payment behaviors with order IDs
     *
     * @param price      real payment price
     * @param orderId    order ID
     * @param properties event properties
     */
    public static void trackIAP(double price, String orderId, JSONObject properties) {
        EmAnalytics.trackIAP(price, orderId, properties);
    }

    /**
     * it is used for tracking the revenue event
     *
     * @param productId product ID
     * @param amount    real payment price
     * @param currency  currency
     */
    public static void trackRevenue(String productId, double amount, String currency) {
        // Passes null properties to the four-argument overload.
        trackRevenue(productId, amount, currency, null);
    }

    /**
     * it is used for tracking the revenue event
     *
     * @param productId  product ID
     * @param amount     real payment price
     * @param currency   currency
     * @param properties event properties
     */
    public static void trackRevenue(String productId, double amount, String currency, JSONObject properties) {
        EmAnalytics.trackRevenue(productId, amount, currency, properties);
    }

    /**
     * Track a page view
     *
     * @param page the page
     */
    public static void trackPageView(Object page) {
        EmAnalytics.trackPageView(page);
    }

    /**
     * Track leaving a page
     *
     * @param page the page
     */
    public static void trackPageLeave(Object page) {
        EmAnalytics.trackPageLeave(page);
    }

    /**
     * Track user information
     *
     * @param user the user
     */
    public static void trackUser(EmUser user) {
        EmAnalytics.trackUser(user);
    }

    /**
     * it is used for setting user's event properties
     *
     * @param properties user property
     */
    public static void userSet(JSONObject properties) {
        EmAnalytics.userSet(properties);
    }

    /**
     * modify certain user attribute to the number type
     *
     * @param properties user property
     */
    public static void userAdd(Map<String, ? extends Number> properties) {
        // Values are numbers, matching the numeric type this method targets.
        EmAnalytics.userAdd(properties);
    }

    /**
     * delete the properties of the current user
     */
    public static void userDelete() {
        EmAnalytics.userDelete();
    }

    /**
     * delete specific attributes of the current user
     *
     * @param propertyNames property keys
     */
    public static void userUnset(final String... propertyNames) {
        EmAnalytics.userUnset(propertyNames);
    }

    /**
     * user profile: set only once
     *
     * @param properties user property
     */
    public static void userSetOnce(JSONObject properties) {
        EmAnalytics.userSetOnce(properties);
    }

    /**
     * Append properties in userAppend
     *
     * @param properties user property
     */
    public static void userAppend(Map<String, List<Object>> properties) {
        // Each key maps to a list of values to append.
        EmAnalytics.userAppend(properties);
    }

    /**
     * Uniquely append properties in userAppend
     *
     * @param properties user property
     */
    public static void userUniqAppend(Map<String, List<Object>> properties) {
        // Same shape as userAppend; the uniqueness rule applies in EmAnalytics.
        EmAnalytics.userUniqAppend(properties);
    }

    /**
     * set global properties
     *
     * @param properties event properties
     */
    public static void setSuperProperties(JSONObject properties) {
        EmAnalytics.setSuperProperties(properties);
    }

    /**
     * get all global properties
     *
     * @return all global properties
     */
    public static JSONObject getSuperProperties() {
        return EmAnalytics.getSuperProperties();
    }

    /**
     * delete a specific global attribute
     *
     * @param superPropertyName property key
     */
    public static void unsetSuperProperty(final String... superPropertyName) {
        EmAnalytics.unsetSuperProperty(superPropertyName);
    }

    /**
     * clear all global properties
     */
    public static void clearSuperProperties() {
        EmAnalytics.clearSuperProperties();
    }

    /**
     * bind the event name of timer
     *
     * @param eventName event name
     */
    public static void timeEvent(String eventName) {
        EmAnalytics.timeEvent(eventName);
    }

    /**
     * Get the SDK version.
     *
     * @return SDK version
     */
    public static String getSDKVersion() {
        return EmAnalytics.getSDKVersion();
    }

    /**
     * enable Auto Track feature
     *
     * @param eventTypeList the types of Auto Track to turn on
     */
    public static void enableAutoTrack(List<EmAnalytics.AutoTrackEventType> eventTypeList) {
        EmAnalytics.enableAutoTrack(eventTypeList);
    }

    /**
     * Forwards type, subType, name and properties to EmAnalytics.autoTrack without checking them.
     */
    public static void autoTrack(int type, int subType, String name, JSONObject properties) {
        EmAnalytics.autoTrack(type, subType, name, properties);
    }

    /**
     * ignore certain autotrack view
     *
     * @param list list of the ignored views
     */
    public static void ignoreViewTypes(List<Class<?>> list) {
        EmAnalytics.ignoreViewTypes(list);
    }

    /**
     * ignore certain view
     *
     * @param view ignored view
     */
    public static void ignoreView(View view) {
        EmAnalytics.ignoreView(view);
    }

    /**
     * ignore certain page
     *
     * @param activitiesList list of ignored pages
     */
    public static void ignoreAutoTrackScreens(List<Class<?>> activitiesList) {
        EmAnalytics.ignoreAutoTrackScreens(activitiesList);
    }

    /**
     * set log printing for debug
     *
     * @param enableLog log printing
     */
    public static void setLogEnable(boolean enableLog) {
        EmAnalytics.setLogEnable(enableLog);
    }

    /**
     * enable track screen orientation
     *
     * @param enable track screen orientation
     */
    public static void enableTrackScreenOrientation(boolean enable) {
        EmAnalytics.enableTrackScreenOrientation(enable);
    }

    /**
     * Flush data immediately
     */
    public static void flush() {
        EmAnalytics.flush();
    }

    /**
     * Set up the JS bridge on the given WebView
     *
     * @param webView WebView
     */
    public static void setJsBridge(WebView webView) {
        EmAnalytics.setJsBridge(webView);
    }

    /**
     * The data is typed as Object and forwarded unchecked along with type.
     */
    public static void enableConversionDataSync(int type, Object data) {
        EmAnalytics.enableConversionDataSync(type, data);
    }

    /**
     * additionalDataMap may be null; the single-argument overload passes null.
     */
    public static void enableThirdPartyDataSync(int type, Map<String, Object> additionalDataMap) {
        EmAnalytics.enableThirdPartyDataSync(type, additionalDataMap);
    }

    /**
     * enable data sync with third platform
     *
     * @param type third platform type
     */
    public static void enableThirdPartyDataSync(int type) {
        // Passes a null data map to the two-argument overload.
        enableThirdPartyDataSync(type, null);
    }

    /**
     * Manual click tracking for a single view, forwarded to EmAnalytics.
     */
    public static void trackViewClick(View view) {
        EmAnalytics.trackViewClick(view);
    }

    /**
     * Internal usage.
     */
    private EmSdk() {
    }


    // endregion

    // region Push

    /**
     * Register a PushMessageListener
     *
     * @param listener the PushMessageListener
     */
    public static void registerMessageListener(PushMessageListener listener) {
        EmPush.registerMessageListener(listener);
    }

    /**
     * Unregister a PushMessageListener
     *
     * @param listener the PushMessageListener
     */
    public static void unregisterMessageListener(PushMessageListener listener) {
        EmPush.unregisterMessageListener(listener);
    }

    /**
     * Check if the push notification permission is granted
     *
     * @return result
     */
    public static boolean isNotificationPermissionGranted() {
        return EmPush.isNotificationPermissionGranted();
    }

    /**
     * Request push notification runtime permission
     *
     * @param delay    delay flag
     * @param listener the permission listener
     */
    public static void requestNotificationPermission(boolean delay, EmPush.NotificationPermissionListener listener) {
        EmPush.requestNotificationPermission(delay, listener);
    }

    /**
     * Request push notification runtime permission
     */
    public static void requestNotificationPermission() {
        // Equivalent to requestNotificationPermission(false, null): no delay and no listener.
        EmPush.requestNotificationPermission(false, null);
    }

    /**
     * navigate to the push notification setting page
     */
    public static void navigateNotificationSettings() {
        EmPush.navigateNotificationSettings();
    }

    /**
     * Check if you need to display a custom context for the permission request
     *
     * @param activity the Activity used
     * @return result
     */
    public static boolean showNotificationPermissionRationale(Activity activity) {
        return EmPush.showNotificationPermissionRationale(activity);
    }

    /**
     * report push registration ID
     *
     * @param token The Registration ID
     * @param pushType The push type
     */
    public static void registerPushToken(String token, EmPush.PushType pushType) {
        EmPush.registerPushToken(token, pushType);
    }

    /**
     * Manually hand a remote message to the SDK
     *
     * @param dataItem the data item to handle
     */
    public static void handleRemoteMessage(Object dataItem) {
        // Takes Object, so the accepted message types are decided by EmPush.
        EmPush.handleRemoteMessage(dataItem);
    }

    /**
     * Check if the message is a push message sent through this SDK
     *
     * @param extra the message extra data
     * @return result, true if the extras is an SDK push message, otherwise false
     */
    public static boolean isEmPushMessage(Object extra) {
        // Takes Object, so the accepted extra types are decided by EmPush.
        return EmPush.isEmPushMessage(extra);
    }

    /**
     * Set whether the in-app message is enabled
     *
     * @param enabled the enabled state
     */
    public static void setInAppMessageEnabled(boolean enabled) {
        EmPush.setInAppMessageEnabled(enabled);
    }

    /**
     * Check if the in-app message is enabled
     *
     * @return In-app message status
     */
    public static boolean isInAppMessageEnabled() {
        return EmPush.isInAppMessageEnabled();
    }

    /**
     * Register a InAppMessageListener, invoked by the app
     *
     * @param inAppMessageListener the InAppMessageListener
     */
    public static void registerInAppMessageListener(InAppMessageListener inAppMessageListener) {
        EmPush.registerInAppMessageListener(inAppMessageListener);
    }

    /**
     * Unregister a InAppMessageListener, invoked by the app
     *
     * @param inAppMessageListener the InAppMessageListener to be unregister
     */
    public static void unregisterInAppMessageListener(InAppMessageListener inAppMessageListener) {
        EmPush.unregisterInAppMessageListener(inAppMessageListener);
    }
    // endregion
}
