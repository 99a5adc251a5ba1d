/*
 * Sets up five fragment cases under TRACK_SCREEN_VIEW auto-tracking and checks that pausing their
 * activities stores a #page_leave only for ShownFragment. The other fragments are hidden at
 * commit, annotated with IgnoreTrackAppViewScreen, or hosted by an activity class passed to
 * ignoreAutoTrackScreens. The last is opened after auto-tracking was switched to TRACK_CLICK
 * alone.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.analyse.IgnoreTrackAppViewScreen;
import ai.solsavia.sdk.EmSdk;

import android.app.Activity;
import android.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** The fragment lifecycle sends a leave only for a shown, tracked page. */
public class PageRulesTest extends AutoTrackTestBase {
    public static class ShownFragment extends Fragment {
    }

    public static class HiddenFragment extends Fragment {
    }

    @IgnoreTrackAppViewScreen
    public static class IgnoredFragment extends Fragment {
    }

    public static class InIgnoredScreenFragment extends Fragment {
    }

    public static class WhileOffFragment extends Fragment {
    }

    public static class IgnoredScreenActivity extends Activity {
    }

    /** An activity of that class showing the fragment; the SDK follows its lifecycle. */
    private static ActivityController<? extends Activity> open(Class<? extends Activity> cls, Fragment fragment) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
        // commitNow runs the transaction at once, so the fragment is attached before the caller
        // pauses the activity.
        controller.get().getFragmentManager().beginTransaction().add(fragment, "page").commitNow();
        return controller;
    }

    @Test
    public void noLeaveForHiddenIgnoredOrUntrackedPages() throws Exception {
        EmSdk.init(APP_KEY);
        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_SCREEN_VIEW));
        EmSdk.ignoreAutoTrackScreens(Collections.singletonList(IgnoredScreenActivity.class));
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        HiddenFragment hidden = new HiddenFragment();
        first.get().getFragmentManager().beginTransaction().add(new ShownFragment(), "shown")
                .add(new IgnoredFragment(), "ignored").add(hidden, "hidden").hide(hidden).commitNow();
        // hidden before it ever started: no leave
        new FragmentTracker().onFragmentHiddenChanged(hidden, true);
        // Pausing the first activity is what sends the one expected leave, for its shown fragment.
        first.pause();
        open(IgnoredScreenActivity.class, new InIgnoredScreenFragment()).pause();

        // With only TRACK_CLICK passed, the fragment opened next must produce no leave, as the
        // final list shows.
        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_CLICK));
        open(Activity.class, new WhileOffFragment()).pause();
        flushAll();

        List<String> left = new ArrayList<>();
        // Collects the screen names of the stored leaves in order, so any extra leave fails the
        // single-element comparison.
        for (JSONObject props : stored("#page_leave")) left.add(props.getString("#screen_name"));
        assertEquals(Arrays.asList("ShownFragment"), left);
    }
}
