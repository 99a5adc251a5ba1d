/*
 * Combines manual and lifecycle page events for fragments. HomeFragment gets trackPageView, a
 * leave after 1 s and a second leave. DetailFragment is then added to a resumed activity and left
 * 2 s later by pausing it. Durations are in seconds, #url is the fragment's canonical class name,
 * and the lifecycle leave carries the manual page as #referrer.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.sdk.EmSdk;

import android.app.Activity;
import android.app.Fragment;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Page events of fragments: trackPageView / trackPageLeave, and the ones the SDK sends from the fragment lifecycle. */
public class PageTest extends AutoTrackTestBase {
    public static class HomeFragment extends Fragment {
    }

    public static class DetailFragment extends Fragment {
    }

    @Test
    public void pageViewAndLeaveManualAndFromTheLifecycle() throws Exception {
        EmSdk.init(APP_KEY);
        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_SCREEN_VIEW));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();

        HomeFragment home = new HomeFragment();
        EmSdk.trackPageView(home);
        idle(1000);
        EmSdk.trackPageLeave(home);
        // The second leave has no open view left to count from, so it is stored without #duration.
        EmSdk.trackPageLeave(home);

        controller.get().getFragmentManager().beginTransaction().add(new DetailFragment(), "detail").commitNow();
        idle(2000);
        controller.pause();
        flushAll();

        String homeUrl = HomeFragment.class.getCanonicalName();
        List<JSONObject> views = stored("#page_view");
        // Only the manual trackPageView is stored as a #page_view.
        assertEquals(1, views.size());
        assertEquals("HomeFragment", views.get(0).getString("#screen_name"));
        assertEquals(homeUrl, views.get(0).getString("#url"));

        List<JSONObject> leaves = stored("#page_leave");
        assertEquals(3, leaves.size());
        assertEquals(homeUrl, leaves.get(0).getString("#url"));
        assertEquals(1.0, leaves.get(0).getDouble("#duration"), 0.01);
        assertFalse("a second leave has no start", leaves.get(1).has("#duration"));
        JSONObject detail = leaves.get(2);
        assertEquals("DetailFragment", detail.getString("#screen_name"));
        assertEquals(DetailFragment.class.getCanonicalName(), detail.getString("#url"));
        assertEquals(homeUrl, detail.getString("#referrer"));
        // The 2000 ms idled between adding DetailFragment and pausing gives a duration of 2.0 s.
        assertEquals(2.0, detail.getDouble("#duration"), 0.01);
    }
}
