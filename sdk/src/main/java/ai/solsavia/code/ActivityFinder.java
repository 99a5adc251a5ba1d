package ai.solsavia.code;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import java.util.List;

/**
 * Finds the Activity behind a view or context, and tells which clicked views are left out.
 */
public class ActivityFinder {
    public static final String LOG_PREFIX = "ActivityFinder: ";

    /**
     * The context is unwrapped first; when that gives no Activity, the view's own context and then
     * its root view's context are tried. Returns null when none leads to an Activity.
     */
    public static Activity findActivity(Context context, View view) {
        Activity activity = unwrap(context);
        if (activity == null && view != null) {
            activity = unwrap(view.getContext());
            if (activity == null) {
                View rootView = view.getRootView();
                // The root view's context is the last fallback when the view's own context leads
                // to no Activity.
                if (rootView != null) activity = unwrap(rootView.getContext());
            }
        }
        return activity;
    }

    private static Activity unwrap(Context context) {
        // A ContextWrapper chain (e.g. ContextThemeWrapper) is followed down to its base.
        while (context != null) {
            if (context instanceof Activity) return (Activity) context;
            // A context that is not a wrapper cannot lead any further.
            if (!(context instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base is itself would otherwise loop forever.
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    /**
     * True when the class is one of the view types given to ignoreViewTypes, or a subclass of one.
     */
    public static boolean isSkippedClass(Class<?> cls) {
        if (cls == null) return false;
        List<Class<?>> ignoredTypes = AnalyseManager.getInstance().getIgnoredViewTypeList();
        if (ignoredTypes == null) return false;
        for (Class<?> type : ignoredTypes) {
            // Subclasses count too: ignoring TextView also skips Button.
            if (type != null && type.isAssignableFrom(cls)) return true;
        }
        return false;
    }

    /**
     * True when the view was passed to ignoreView (tag "1") or its type is ignored.
     */
    public static boolean isSkippedView(View view) {
        if (view == null) return false;
        Object ignored;
        // Read under the ViewUtils class lock, which helps only if writers of this tag hold the
        // same lock.
        synchronized (ViewUtils.class) {
            ignored = view.getTag(R.id.em_analytics_tag_view_ignored);
        }
        // Only the string "1" marks an ignored view. Any other tag falls through to the type
        // check.
        if ("1".equals(ignored)) return true;
        return isSkippedClass(view.getClass());
    }
}
