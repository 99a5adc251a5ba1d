package ai.solsavia.code;

import android.app.Activity;
import android.view.View;

/**
 * A clicked view with the Activity and fragment it was found in (either may be null).
 */
public class ClickEvent {
    public final Activity activity;
    /**
     * Typed as Object, so any fragment class fits. Only its class is read when building
     * properties.
     */
    public final Object fragment;
    public final View view;

    public ClickEvent(Activity activity, Object fragment, View view) {
        this.activity = activity;
        this.fragment = fragment;
        this.view = view;
    }
}
