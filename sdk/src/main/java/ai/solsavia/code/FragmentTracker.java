package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks fragment lifecycle events for analytics
 * 追踪Fragment生命周期事件用于分析统计
 * <p>
 * This class implements {@link FragmentCallbacks} interface to track fragment visibility
 * and lifecycle events, particularly page view tracking.
 * 此类实现 {@link FragmentCallbacks} 接口来追踪Fragment的可见性
 * 和生命周期事件，特别是页面访问追踪。
 */
public class FragmentTracker implements FragmentCallbacks {
    public static final String TAG = "ʽ: "; // Logging tag | 日志标签
    /**
     * Keyed by fragment hashCode, so two live fragments with equal hash codes share one entry and
     * the later start overwrites the earlier one.
     */
    public final Map<Integer, JSONObject> pendingPages = new ConcurrentHashMap<>(); // Map<fragment.hashCode(), pageProps>

    // ================== Fragment Lifecycle Callbacks ==================
    // ================= Fragment 生命周期回调 =================

    /**
     * Called when a fragment is resumed
     * 当Fragment被恢复时调用
     * <p>
     * This method checks if the fragment should be tracked and if it's currently visible,
     * then triggers page view tracking.
     * 此方法检查Fragment是否应该被追踪以及是否当前可见，
     * 然后触发页面访问追踪。
     *
     * @param fragment Fragment instance | Fragment实例
     */
    @Override
    public void onFragmentResumed(Object fragment) {
        // Check if fragment should be tracked
        // 检查Fragment是否应该被追踪
        if (!FragmentUtils.shouldTrackFragment(fragment)) return;

        // Check if fragment is visible and track page start
        // 如果Fragment可见则记录页面开始
        if (FragmentUtils.isFragmentVisible(fragment)) trackPageStart(fragment);
    }

    /**
     * Only fragments with a recorded start emit a leave here; a fragment that was never visible
     * while resumed produces no page event on pause.
     */
    @Override
    public void onFragmentPaused(Object fragment) {
        try {
            final int id = fragment.hashCode();
            if (pendingPages.containsKey(id)) {
                trackPageLeave(fragment);
            }
        } catch (Exception e) {
            ErrorLogger.log(new StringBuilder(), TAG, "fragment onPause failed: ", e);
        }
    }

    /**
     * The pending entry is removed before the ignore checks, so an ignored or disabled fragment
     * still has its start state discarded and cannot emit a later leave.
     */
    public final void trackPageLeave(Object fragment) {
        try {
            final int id = fragment.hashCode();
            JSONObject savedStartProperties = pendingPages.remove(id);
            if (AnalyseManager.getInstance().isAutoTrackAppViewScreenIgnored(fragment.getClass())) {
                SLogKt.sLogD(TAG + "trackPageLeave fragment class ignored,return " + fragment);
                return;
            }
            if (!AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW)) {
                SLogKt.sLogD(TAG + "AutoTrackEventType TRACK_SCREEN_VIEW ignored, return: " + fragment);
                return;
            }
            // With no saved start the start time is sent as 0 and the referrer is left out, so a
            // leave without a matching start still yields an event.
            long start = savedStartProperties == null ? 0 : savedStartProperties.optLong("key_page_start_time");
            String referrer = savedStartProperties == null ? "" : savedStartProperties.optString("#referrer");

            JSONObject endProperties = ActivityProperties.buildProperties(null, fragment);
            endProperties.put("key_page_start_time", start);
            endProperties.put("#url", ActivityProperties.getPageUrl(fragment));
            if (!TextUtils.isEmpty(referrer)) {
                endProperties.put("#referrer", referrer);
            }

            PageEventSender.sendPageEvent(fragment, endProperties);
        } catch (Exception e) {
            ErrorLogger.log(new StringBuilder(), TAG, "trackAppPageLeave failed: ", e);
        }
    }

    @Override
    public void onFragmentCreated(Object fragment) {

    }

    @Override
    public void onFragmentViewCreated(Object fragment, View view, Bundle savedInstanceState) {

    }

    @Override
    public void onFragmentDestroyed(Object fragment) {

    }

    /**
     * The start time uses elapsedRealtime, which keeps counting through deep sleep and is
     * unaffected by wall-clock changes, so durations stay consistent.
     */
    public final void trackPageStart(Object fragment) {
        try {
            JSONObject pageProps = new JSONObject();
            pageProps.put("key_page_start_time", SystemClock.elapsedRealtime());

            String pageUrl = ActivityProperties.getPageUrl(fragment);
            pageProps.put("#url", pageUrl);

            // The referrer is the URL of whichever page started last, read before this page
            // overwrites it below.
            String referrer = LastPageState.lastPageUrl;
            if (!TextUtils.isEmpty(referrer)) {
                pageProps.put("#referrer", referrer);
            }

            JSONObject defaultProps = ActivityProperties.buildProperties(null, fragment);
            // pageProps is the second argument to the merge, so which side wins on duplicate keys
            // depends on the merge; only pageProps is stored.
            JsonPropertyUtils.merge(defaultProps, pageProps);
            pendingPages.put(fragment.hashCode(), pageProps);
            // The URL is updated only after the entry is stored; a JSON failure above leaves the
            // previous referrer in place.
            LastPageState.lastPageUrl = pageUrl;
        } catch (JSONException e) {
            DevLogKt.logW(TAG + "trackFragmentStart failed: " + e);
        }
    }

    /**
     * Called when a fragment's visibility changes
     * 当Fragment的可见性改变时调用
     * <p>
     * This method handles visibility changes for fragments. When a fragment becomes visible,
     * it tracks page start; when hidden, it tracks page leave if a start was recorded.
     * 此方法处理Fragment的可见性变化。当Fragment变为可见时记录页面开始；
     * 当隐藏时记录页面离开。
     *
     * @param fragment  Fragment instance | Fragment实例
     * @param isVisible Visibility state | 可见状态
     */
    @Override
    public void onFragmentVisibilityChanged(Object fragment, boolean isVisible) {
        // Check if fragment should be tracked
        // 检查Fragment是否应该被追踪
        if (!FragmentUtils.shouldTrackFragment(fragment)) return;

        // Track page based on visibility state
        // 根据可见状态追踪页面
        if (FragmentUtils.isFragmentVisible(fragment)) trackPageStart(fragment);
        else if (pendingPages.containsKey(fragment.hashCode())) trackPageLeave(fragment);
    }

    @Override
    public void onFragmentHiddenChanged(Object fragment, boolean hidden) {
        // Visibility is read from the fragment itself rather than the hidden flag, so a shown
        // fragment that is paused or inside a hidden parent still counts as leaving.
        if (!FragmentUtils.shouldTrackFragment(fragment)) return;
        // Track page based on visibility state
        // 根据可见状态追踪页面
        if (FragmentUtils.isFragmentVisible(fragment)) trackPageStart(fragment);
        else if (pendingPages.containsKey(fragment.hashCode())) trackPageLeave(fragment);
    }

    // The one tracker the SDK feeds, through the platform fragment callbacks of each Activity
    private static final FragmentTracker TRACKER = new FragmentTracker();

    private static final android.app.FragmentManager.FragmentLifecycleCallbacks LIFECYCLE_CALLBACKS =
            new android.app.FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentCreated(android.app.FragmentManager fm, android.app.Fragment f, Bundle savedInstanceState) {
                    TRACKER.onFragmentCreated(f);
                }

                @Override
                public void onFragmentViewCreated(android.app.FragmentManager fm, android.app.Fragment f, View v, Bundle savedInstanceState) {
                    TRACKER.onFragmentViewCreated(f, v, savedInstanceState);
                }

                @Override
                public void onFragmentResumed(android.app.FragmentManager fm, android.app.Fragment f) {
                    TRACKER.onFragmentResumed(f);
                }

                @Override
                public void onFragmentPaused(android.app.FragmentManager fm, android.app.Fragment f) {
                    TRACKER.onFragmentPaused(f);
                }

                @Override
                public void onFragmentDestroyed(android.app.FragmentManager fm, android.app.Fragment f) {
                    TRACKER.onFragmentDestroyed(f);
                }
            };

    /**
     * Feeds the fragments of this Activity (nested ones too) to the SDK's tracker; called by the
     * activity tracker from onActivityCreated.
     */
    public static void register(android.app.Activity activity) {
        if (activity == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        try {
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(LIFECYCLE_CALLBACKS, true);
        } catch (Exception e) {
            ErrorLogger.log(new StringBuilder(), TAG, "register fragment callbacks failed: ", e);
        }
    }
}
