/*
 * Turns a clicked Android view into an "#app_click" analytics event. trackViewOnClick first
 * filters the click: it stops if click tracking is off, if the same object was clicked within 300
 * ms, or if the view is unreachable. It then asks buildClickEvent for the activity and fragment,
 * and ClickPropertiesBuilder fills the properties. trackAppClick adds the view's selector tag and
 * position and hands the event to AnalyseManager. The static lastClickTimes map is shared by every
 * caller of isDuplicateClick, and helpers supply row properties from expandable list adapters and
 * screen properties for an activity or fragment.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.ExpandableListViewItemTrackProperties;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewClickTracker {

    /**
     * Keyed by hashCode, so two objects with equal hash codes share one timestamp; entries are
     * added or overwritten but never removed here.
     */
    public final static HashMap<Integer, Long> lastClickTimes = new HashMap<>();

    public static void trackViewOnClick(View view, boolean isFromUser) {
        try {
            if (view == null) return;
            if (isClickTrackDisabled()) {
                return;
            }
            // Runs before the reachability and skip checks, so a click that is later dropped still
            // records its time and can make the next click within 300 ms count as a duplicate.
            if (isDuplicateClick(view)) {
                return;
            }
            if (ViewUtils.isViewUnreachable(view)) return;
            // A null context makes buildClickEvent take the context from the view itself.
            ClickEvent clickEvent = buildClickEvent(null, view, view.getClass());
            if (clickEvent == null) {
                return;
            }
            JSONObject properties = new JSONObject();
            properties = ClickPropertiesBuilder.build(clickEvent, properties, isFromUser);
            if (properties != null) {
                trackAppClick(properties, view);
            }

        } catch (Exception e) {
            ErrorLogger.log(new StringBuilder(), LOG_PREFIX, "trackViewOnClick error: ", e);
        }
    }

    /**
     * A negative childPosition selects the group row's properties. Returns null when the adapter
     * does not implement ExpandableListViewItemTrackProperties, when validation rejects the
     * properties, or when any step throws.
     */
    public static JSONObject getExpandListViewProperty(ExpandableListView expandableListView, int groupPosition, int childPosition) {
        JSONObject properties = null;
        try {
            ExpandableListAdapter listAdapter = expandableListView.getExpandableListAdapter();
            if (listAdapter instanceof ExpandableListViewItemTrackProperties) {
                ExpandableListViewItemTrackProperties itemTrackProperties = (ExpandableListViewItemTrackProperties) listAdapter;
                if (childPosition < 0) {
                    properties = itemTrackProperties.getGroupItemTrackProperties(groupPosition);
                } else {
                    properties = itemTrackProperties.getChildItemTrackProperties(groupPosition, childPosition);
                }
                if (properties != null) {
                    if (!PropertyValidator.validate(properties, "#", null)) {
                        DevLogKt.logW(LOG_PREFIX + "getExpandListViewExtendProperty properties failed: properties is not allowed.");
                        // A rejected object is dropped whole rather than trimmed to its allowed
                        // keys.
                        properties = null;
                    }

                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex, new StringBuilder().append(LOG_PREFIX).append("getExpandListViewExtendProperty failed: "));
            properties = null;
        }
        return properties;
    }

    /**
     * Track AppClick event with properties
     *
     * @param properties the event properties
     * @param nativeView the nativeView
     */
    public static void trackAppClick(final JSONObject properties, final View nativeView) {
        if (nativeView == null) {
            return;
        }
        // Selector and position are added only when an activity is found, but the event is tracked
        // either way; the keys are written into the caller's properties object.
        Activity activity = ActivityFinder.findActivity(nativeView.getContext(), nativeView);
        if (activity != null) {
            try {
                String elementSelector = ViewTagUtils.getTagString(nativeView, R.id.em_analytics_tag_view_id);
                if (!TextUtils.isEmpty(elementSelector)) {
                    properties.put("#element_selector", elementSelector);
                }
                ViewNodeBuilder viewNodeBuilder = ViewNodeBuilder.InstanceHolder.INSTANCE;
                ViewPosition viewPosition = null;
                // A failed position lookup is only logged, so the selector already put stays and
                // the event still goes out.
                try {
                    viewPosition = viewNodeBuilder.getViewPosition(nativeView);
                } catch (Exception e) {
                    DevLogKt.logW(ViewNodeBuilder.LOG_PREFIX + "getViewNode failed: " + e);
                }
                if (viewPosition != null) {
                    if (!TextUtils.isEmpty(viewPosition.value)) {
                        properties.put("#element_position", viewPosition.value);
                    }
                }
            } catch (JSONException e) {
                DevLogKt.logW(ActivityFinder.LOG_PREFIX + "addViewPathProperties failed: " + e);
            }
        }
        AnalyseManager.getInstance().trackInternal("#app_click", properties);
    }


    public static boolean isClickTrackDisabled() {
        return !AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_CLICK);
    }

    // Treats a second click on the same object within 300 ms as a duplicate
    public static boolean isDuplicateClick(Object onClickListener) {
        // elapsedRealtime is monotonic, so wall-clock changes cannot fake or hide a repeat.
        // Example: clicks at 1000, 1200 and 1350 ms give a gap of 200, which is under 300, so it
        // is a duplicate and the stored 1000 is kept; the next gap is 350, which is accepted and
        // stored.
        long currentTime = SystemClock.elapsedRealtime();
        Long oldTime = lastClickTimes.get(onClickListener.hashCode());
        if (oldTime != null) {
            if (currentTime - oldTime < 300) {
                DevLogKt.logW(LOG_PREFIX + "This onClick maybe extends from super, IGNORE");
                return true;
            }
        }
        lastClickTimes.put(onClickListener.hashCode(), currentTime);
        return false;
    }

    /**
     * Returns null, meaning do not track, when the listener class or the view is skipped, the view
     * has no context, or the activity or fragment class is set to be ignored. The context argument
     * is used only if it is a Context; otherwise the view's context is taken.
     */
    public static ClickEvent buildClickEvent(Object context, View view, Class<?> onClickListenerClass) {
        if (ActivityFinder.isSkippedClass(onClickListenerClass)) return null;
        Context realContext = null;
        if (context instanceof Context) {
            realContext = (Context) context;
        }
        if (view != null) {
            if (ActivityFinder.isSkippedView(view)) return null;
            if (realContext == null) {
                realContext = view.getContext();
                if (realContext == null)
                    return null;
            }
        }
        AnalyseManager sdkInstance = AnalyseManager.getInstance();
        Activity activity = ActivityFinder.findActivity(realContext, view);
        if (activity != null && sdkInstance.isAutoTrackAppClickIgnored(activity.getClass())) {
            return null;
        }
        Object fragment = FragmentUtils.getFragmentFromView(view, activity);
        if (fragment != null && sdkInstance.isAutoTrackAppClickIgnored(fragment.getClass())) return null;
        return new ClickEvent(activity, fragment, view);
    }

    /**
     * A fragment takes precedence over the activity when choosing which screen properties to look
     * up; with neither, an empty object is returned.
     */
    public static JSONObject getActivityProperties(Activity activity, Object fragment) {
        JSONObject properties = new JSONObject();
        JSONObject screenProperties = null;
        if (fragment != null) {
            screenProperties = ActivityProperties.getProperties(activity, fragment);
        } else if (activity != null) {
            screenProperties = ActivityProperties.getProperties(activity);
        } else {
            return properties;
        }
        JsonPropertyUtils.merge(screenProperties, properties);
        return properties;
    }

    /**
     * Prepended to the log messages written by the click and property methods of this class.
     */
    public static final String LOG_PREFIX = "\u02bd\u02c8" + ": ";
}
