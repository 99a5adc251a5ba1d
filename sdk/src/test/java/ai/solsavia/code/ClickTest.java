/*
 * Checks the #app_click events made by EmSdk.trackViewClick and by
 * ViewClickTracker.trackViewOnClick. It covers the element and screen properties sent, a list
 * row's position, and a repeat within 300 ms being dropped. It also covers the cases that send
 * nothing: ignored views, view types and screens, annotated activities and fragments, click
 * tracking off, a view not shown, and a click not made by the user. Each test opens activities
 * through open, then reads what the server stored after flushAll. Results are matched by element
 * content, so unrelated events do not upset the counts.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.analyse.IgnoreTrackAppClick;
import ai.solsavia.analyse.IgnoreTrackAppViewScreenAndAppClick;
import ai.solsavia.sdk.EmSdk;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** #app_click from trackViewClick and from the instrumented ViewClickTracker.trackViewOnClick. */
public class ClickTest extends AutoTrackTestBase {
    /**
     * Annotated to skip clicks only, so any click on its views must not be sent.
     */
    @IgnoreTrackAppClick
    public static class NoClickActivity extends Activity {
    }

    /**
     * Annotated to skip both screen views and clicks.
     */
    @IgnoreTrackAppViewScreenAndAppClick
    public static class NoTrackActivity extends Activity {
    }

    /**
     * Has no annotation; it is silenced only by ignoreAutoTrackScreens in the test that lists it.
     */
    public static class ListedActivity extends Activity {
    }

    /**
     * The test ties a view to this fragment through the fragment-name tag, so the annotation can
     * be checked without attaching the fragment.
     */
    @IgnoreTrackAppClick
    public static class NoClickFragment extends Fragment {
    }

    @Override
    protected boolean sharedServer() {
        // Returns true to SdkTestBase's sharedServer switch. The assertions find clicks by their
        // content, so other events stored on that server do not disturb them.
        return true;
    }

    /** An activity of that class, the SDK inited and tracking the given types. */
    private Activity open(Class<? extends Activity> cls, AutoTrackEventType... types) {
        // Each call inits the SDK again and enables only the given types. This lets a later open
        // turn click tracking on after an earlier one left it off.
        EmSdk.init(APP_KEY);
        startActivity();
        EmSdk.enableAutoTrack(Arrays.asList(types));
        // setup drives the activity through create, start and resume, so it is the resumed screen
        // when its views are clicked.
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** The view, shown as the activity's content. */
    private static <V extends View> V show(Activity activity, V view) {
        // Setting the wrapper as content attaches the view to a window, so isShown holds and
        // ViewUtils.isViewUnreachable lets it through.
        LinearLayout root = new LinearLayout(activity);
        root.addView(view);
        activity.setContentView(root);
        return view;
    }

    private static Button button(Activity activity, String text) {
        Button button = new Button(activity);
        button.setText(text);
        return show(activity, button);
    }

    private List<String> clickedContents() throws Exception {
        // Flushes first, so every click sent before this call is already on the server.
        flushAll();
        List<String> contents = new ArrayList<>();
        for (JSONObject props : stored("#app_click")) contents.add(props.optString("#element_content"));
        return contents;
    }

    /** The properties of the one click sent on the element with that content. */
    private JSONObject clickOn(String content) throws Exception {
        flushAll();
        JSONObject found = null;
        for (JSONObject props : stored("#app_click")) {
            // Keeps the last match if a content repeats. The tests use distinct texts per click.
            if (content.equals(props.optString("#element_content"))) found = props;
        }
        if (found == null) throw new AssertionError("no click on " + content);
        return found;
    }

    @Test
    public void trackViewClickSendsElementAndScreen() throws Exception {
        Activity activity = open(Activity.class, AutoTrackEventType.TRACK_CLICK);
        Button buy = button(activity, "Buy");
        // This tag supplies both #element_id and #element_selector, as the assertions below
        // expect.
        buy.setTag(R.id.em_analytics_tag_view_id, "buy_button");
        EmSdk.trackViewClick(buy);
        JSONObject props = clickOn("Buy");
        assertEquals("buy_button", props.getString("#element_id"));
        assertEquals("buy_button", props.getString("#element_selector"));
        assertEquals("android.widget.Button", props.getString("#element_type"));
        // #screen_name is the activity's simple class name, while #url below is its full class
        // name.
        assertEquals("Activity", props.getString("#screen_name"));
        assertEquals("android.app.Activity", props.getString("#url"));
    }

    @Test
    public void instrumentedClickInListSendsItsPosition() throws Exception {
        Activity activity = open(Activity.class, AutoTrackEventType.TRACK_CLICK);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("row0", "row1", "row2")));
        activity.setContentView(list);
        // Lets the ListView lay out its rows, since getChildAt returns only rows that are already
        // laid out.
        idle(100);
        // Clicking the row view rather than the list gives the row's text as content and its index
        // 2 as #element_position. The type is the TextView that simple_list_item_1 inflates.
        ViewClickTracker.trackViewOnClick(list.getChildAt(2), true);
        JSONObject props = clickOn("row2");
        assertEquals("2", props.getString("#element_position"));
        assertEquals("android.widget.TextView", props.getString("#element_type"));
        assertEquals("Activity", props.getString("#screen_name"));
    }

    @Test
    public void repeatWithin300msIsDropped() throws Exception {
        Button twice = button(open(Activity.class, AutoTrackEventType.TRACK_CLICK), "Twice");
        // The first click is sent. The second comes 250 ms later, within 300 ms, and is dropped.
        ViewClickTracker.trackViewOnClick(twice, true);
        idle(250);
        ViewClickTracker.trackViewOnClick(twice, true);
        idle(300);
        // This third click comes 550 ms after the first sent one and 300 ms after the dropped one.
        // It is sent, so the total is two.
        ViewClickTracker.trackViewOnClick(twice, true);
        assertEquals(2, Collections.frequency(clickedContents(), "Twice"));
    }

    @Test
    public void ignoredViewsTypesScreensAndAnnotatedPagesSendNoClick() throws Exception {
        Activity activity = open(Activity.class, AutoTrackEventType.TRACK_CLICK);
        Button ignored = button(activity, "IgnoredView");
        // Ignoring the view must stop both the instrumented path and the manual trackViewClick
        // path.
        EmSdk.ignoreView(ignored);
        ViewClickTracker.trackViewOnClick(ignored, true);
        EmSdk.trackViewClick(ignored);

        // The type filter applies to any later view of that class, here an ImageButton shown in a
        // newly opened activity.
        EmSdk.ignoreViewTypes(Collections.singletonList(ImageButton.class));
        ImageButton image = show(open(Activity.class, AutoTrackEventType.TRACK_CLICK), new ImageButton(activity));
        // Gives the image a content to look for, since an ImageButton has no text.
        image.setContentDescription("IgnoredType");
        ViewClickTracker.trackViewOnClick(image, true);

        // ListedActivity is silenced by this list, while NoClickActivity and NoTrackActivity are
        // silenced by their annotations.
        EmSdk.ignoreAutoTrackScreens(Collections.singletonList(ListedActivity.class));
        ViewClickTracker.trackViewOnClick(button(open(ListedActivity.class, AutoTrackEventType.TRACK_CLICK), "ListedScreen"), true);
        ViewClickTracker.trackViewOnClick(button(open(NoClickActivity.class, AutoTrackEventType.TRACK_CLICK), "ClickIgnoredScreen"), true);
        ViewClickTracker.trackViewOnClick(button(open(NoTrackActivity.class, AutoTrackEventType.TRACK_CLICK), "AllIgnoredScreen"), true);
        Button inFragment = button(open(Activity.class, AutoTrackEventType.TRACK_CLICK), "IgnoredFragment");
        // The tag ties the button to NoClickFragment, whose annotation drops the click even though
        // the activity itself tracks clicks.
        inFragment.setTag(R.id.em_analytics_tag_view_fragment_name, NoClickFragment.class.getName());
        ViewClickTracker.trackViewOnClick(inFragment, true);
        // The control case: a plain activity's click must arrive exactly once, which shows clicks
        // still flow while the others are dropped.
        ViewClickTracker.trackViewOnClick(button(open(Activity.class, AutoTrackEventType.TRACK_CLICK), "Tracked"), true);

        List<String> contents = clickedContents();
        assertEquals(1, Collections.frequency(contents, "Tracked"));
        for (String name : Arrays.asList("IgnoredView", "IgnoredType", "ListedScreen", "ClickIgnoredScreen",
                "AllIgnoredScreen", "IgnoredFragment")) {
            assertEquals(name, 0, Collections.frequency(contents, name));
        }
    }

    @Test
    public void autoClicksNeedTrackClickAUserAndAShownView() throws Exception {
        // Only screen view tracking is enabled, so instrumented clicks are off.
        Activity activity = open(Activity.class, AutoTrackEventType.TRACK_SCREEN_VIEW);
        Button off = button(activity, "WhileOff");
        ViewClickTracker.trackViewOnClick(off, true);
        // The test expects the manual call to be sent even with click tracking off, unlike the
        // instrumented path.
        EmSdk.trackViewClick(button(activity, "ManualWhileOff"));

        activity = open(Activity.class, AutoTrackEventType.TRACK_CLICK);
        Button detached = new Button(activity);
        detached.setText("Detached");
        // This button is never attached to a window, so it is not shown and the click is dropped.
        ViewClickTracker.trackViewOnClick(detached, true);
        CheckBox byCode = new CheckBox(activity);
        byCode.setText("ByCode");
        // false marks a click not made by the user, so nothing is sent even though the view is
        // shown.
        ViewClickTracker.trackViewOnClick(show(activity, byCode), false);
        CheckBox byUser = new CheckBox(activity);
        byUser.setText("ByUser");
        // The same kind of shown view, clicked by the user, is sent once; it is the counterpart of
        // the one above.
        ViewClickTracker.trackViewOnClick(show(activity, byUser), true);

        List<String> contents = clickedContents();
        assertEquals(0, Collections.frequency(contents, "WhileOff"));
        assertEquals(1, Collections.frequency(contents, "ManualWhileOff"));
        assertEquals(0, Collections.frequency(contents, "Detached"));
        assertEquals(0, Collections.frequency(contents, "ByCode"));
        assertEquals(1, Collections.frequency(contents, "ByUser"));
    }
}
