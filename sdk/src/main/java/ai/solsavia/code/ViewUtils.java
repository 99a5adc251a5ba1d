package ai.solsavia.code;

import ai.solsavia.sdk.code.R;

import android.view.View;

public class ViewUtils {
    /**
     * True when a click on the view cannot be the user's or must not be tracked: no view, a view
     * marked ignored (tag "1", written by ignoreView under this class lock), or a view that is not
     * shown on screen.
     */
    public static synchronized boolean isViewUnreachable(View view) {
        if (view == null) return true;
        if ("1".equals(view.getTag(R.id.em_analytics_tag_view_ignored))) return true;
        // isShown is false if this view or any ancestor is not VISIBLE, or if the view is
        // detached.
        return !view.isShown();
    }
}
