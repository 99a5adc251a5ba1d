package ai.solsavia.code;

import android.os.Bundle;
import android.view.View;

/**
 * Fragment lifecycle and visibility events, the fragment given as Object so platform, support and
 * AndroidX fragments all fit.
 * Fragment 生命周期及可见性回调
 */
public interface FragmentCallbacks {
    /**
     * The fragment is typed Object, and FragmentTracker tells fragments apart only by hashCode.
     */
    void onFragmentCreated(Object fragment);

    void onFragmentViewCreated(Object fragment, View view, Bundle savedInstanceState);

    void onFragmentResumed(Object fragment);

    void onFragmentPaused(Object fragment);

    void onFragmentDestroyed(Object fragment);

    void onFragmentVisibilityChanged(Object fragment, boolean isVisible);

    /**
     * The flag has the reverse sense of isVisible: true means the fragment has been hidden.
     */
    void onFragmentHiddenChanged(Object fragment, boolean hidden);
}
