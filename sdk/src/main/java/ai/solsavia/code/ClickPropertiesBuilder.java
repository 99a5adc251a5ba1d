package ai.solsavia.code;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.sdk.code.R;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the properties of an "#app_click": the element (#element_id, #element_type,
 * #element_content) and its screen (#screen_name, #title, #url).
 */
public class ClickPropertiesBuilder {
    private static final String LOG_PREFIX = "ClickPropertiesBuilder: ";

    /**
     * Returns null (no event) when the view, its type, its Activity or its fragment is ignored, or
     * when a checkable or sliding view changed without the user (isFromUser false).
     */
    public static JSONObject build(ClickEvent event, JSONObject properties, boolean isFromUser) {
        // Without a view there is no event.
        if (event == null || event.view == null) return null;
        View view = event.view;
        // A CheckBox, Switch, RadioButton, ToggleButton, RatingBar or SeekBar also changes from
        // code; only a change by the user counts as a click.
        if ((view instanceof CompoundButton || view instanceof RatingBar || view instanceof SeekBar) && !isFromUser) {
            return null;
        }
        // The ignore checks run before properties is touched, so an ignored click leaves the
        // caller's object unchanged.
        if (ActivityFinder.isSkippedView(view)) return null;
        AnalyseManager manager = AnalyseManager.getInstance();
        if (event.activity != null && manager.isAutoTrackAppClickIgnored(event.activity.getClass())) return null;
        if (event.fragment != null && manager.isAutoTrackAppClickIgnored(event.fragment.getClass())) return null;

        // The caller's object is filled in and returned. Only a null one is replaced by a new
        // object.
        if (properties == null) properties = new JSONObject();
        try {
            // The id set on the view's tag wins over its resource name.
            String elementId = ViewTagUtils.getTagString(view, R.id.em_analytics_tag_view_id);
            if (TextUtils.isEmpty(elementId)) elementId = getResourceName(view);
            if (!TextUtils.isEmpty(elementId)) {
                properties.put("#element_id", elementId);
            }
            // getCanonicalName is null for anonymous and local classes, so the binary name, e.g.
            // "a.b.MainActivity$1", is used instead.
            String type = view.getClass().getCanonicalName();
            properties.put("#element_type", TextUtils.isEmpty(type) ? view.getClass().getName() : type);
            String content = getContent(view);
            if (!TextUtils.isEmpty(content)) {
                properties.put("#element_content", content);
            }
        } catch (JSONException e) {
            // Keys not yet written are skipped, but the screen properties below are still merged.
            DevLogKt.logW(LOG_PREFIX + "build element properties failed: " + e);
        }
        JsonPropertyUtils.merge(ViewClickTracker.getActivityProperties(event.activity, event.fragment), properties);
        return properties;
    }

    private static String getResourceName(View view) {
        int id = view.getId();
        // A view without an id has no resource name.
        if (id == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    // The text of a TextView, else its content description; a layout joins its children's texts
    // with "-".
    private static String getContent(View view) {
        // A TextView with empty text falls through to its content description.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (!TextUtils.isEmpty(text)) return text.toString();
        }
        CharSequence description = view.getContentDescription();
        if (!TextUtils.isEmpty(description)) return description.toString();
        if (view instanceof ViewGroup) {
            StringBuilder builder = new StringBuilder();
            ViewGroup group = (ViewGroup) view;
            // Recurses into nested groups and skips children that are not VISIBLE or have no
            // content. For example, visible texts "OK" and "Cancel" give "OK-Cancel".
            for (int i = 0; i < group.getChildCount(); i++) {
                View childView = group.getChildAt(i);
                if (childView == null || childView.getVisibility() != View.VISIBLE) continue;
                String childContent = getContent(childView);
                if (TextUtils.isEmpty(childContent)) continue;
                if (builder.length() > 0) builder.append('-');
                builder.append(childContent);
            }
            // A group with no text gives "", which build treats as empty and leaves out.
            return builder.toString();
        }
        return null;
    }
}
