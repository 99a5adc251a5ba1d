package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen properties of an Activity or fragment: #screen_name, #title and, for clicks, #url.
 */
public class ActivityProperties {
    private static final String LOG_PREFIX = "ActivityProperties: ";

    /**
     * #screen_name names the fragment when one is given, else the Activity; #title is the
     * Activity's title (a fragment's host Activity is looked up when none is passed).
     */
    public static JSONObject buildProperties(Activity activity, Object fragment) {
        JSONObject properties = new JSONObject();
        // The host Activity is looked up so a fragment page still gets #title.
        if (activity == null && fragment != null) {
            activity = FragmentUtils.getActivity(fragment);
        }
        try {
            // A given fragment wins over the Activity for #screen_name.
            String screenName = fragment != null ? getPageName(fragment) : getPageName(activity);
            if (!TextUtils.isEmpty(screenName)) {
                properties.put("#screen_name", screenName);
            }
            if (activity != null) {
                CharSequence title = activity.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    properties.put("#title", title.toString());
                }
            }
        } catch (JSONException e) {
            DevLogKt.logW(LOG_PREFIX + "buildProperties failed: " + e);
        }
        return properties;
    }

    /**
     * The simple class name of the page, e.g. "HomeFragment"; null for null.
     */
    public static String getPageName(Object page) {
        if (page == null) return null;
        // For an anonymous page this is "", so the name falls back to getName, e.g.
        // "com.example.HomeActivity$1".
        String name = page.getClass().getSimpleName();
        // Anonymous classes have no simple name.
        return TextUtils.isEmpty(name) ? page.getClass().getName() : name;
    }

    /**
     * The full class name of the page, e.g. "com.example.HomeFragment"; null for null.
     */
    public static String getPageUrl(Object page) {
        if (page == null) return null;
        String url = page.getClass().getCanonicalName();
        // getCanonicalName is null for anonymous and local classes, so getName is used there.
        return TextUtils.isEmpty(url) ? page.getClass().getName() : url;
    }

    /**
     * Screen properties of a click inside a fragment.
     */
    public static JSONObject getProperties(Activity activity, Object fragment) {
        JSONObject properties = buildProperties(activity, fragment);
        // #url follows the same page as #screen_name: the fragment when one is given.
        putUrl(properties, fragment != null ? fragment : activity);
        return properties;
    }

    /**
     * Screen properties of a click inside an Activity.
     */
    public static JSONObject getProperties(Activity activity) {
        // #url is then the Activity's class name.
        return getProperties(activity, null);
    }

    private static void putUrl(JSONObject properties, Object page) {
        String url = getPageUrl(page);
        // A null page adds no #url.
        if (TextUtils.isEmpty(url)) return;
        try {
            properties.put("#url", url);
        } catch (JSONException e) {
            DevLogKt.logW(LOG_PREFIX + "put url failed: " + e);
        }
    }
}
