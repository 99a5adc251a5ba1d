/*
 * Tests the in-app trigger rules at three levels. InAppRepository loads an iam config and returns
 * the campaigns that match an event name and attributes. TriggerEvaluator applies each filter
 * operator on its own. InAppMessageManager applies day caps, cooldowns, the global delay and the
 * stored next show time after handleShown and handleDismissed. The helpers build the JSON those
 * classes read: campaign gives an event id, caps and delays with no filters, filter gives one
 * condition, and iam gives the global delay and the campaign array.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.core.db.CampaignManager;
import ai.solsavia.analyse.util.SingleThreadUtils;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.push.iam.InAppMessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The rules in-app shows rest on: trigger filters, show caps, loading the init config's iam section. */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * The parameters map to the keys dCap, delay, iggd and rh; ignoreDelay 1 lets a campaign skip
     * the global delay, as capsAndDelays shows.
     */
    private static JSONObject campaign(long id, String eid, int dayCap, int cooldown, int ignoreDelay, int hours) throws Exception {
        return new JSONObject().put("id", id).put("name", "c" + id).put("eid", eid).put("dCap", dayCap).put("delay", cooldown)
                .put("iggd", ignoreDelay).put("rh", hours).put("fo", "and").put("fs", new JSONArray());
    }

    private static JSONObject filter(String name, String op, Object v1, Object v2) throws Exception {
        return new JSONObject().put("name", name).put("operator", op).put("value1", v1).put("value2", v2);
    }

    private static JSONObject iam(int delay, JSONObject... campaigns) throws Exception {
        return new JSONObject().put("delay", delay).put("cs", new JSONArray(campaigns));
    }

    /**
     * Returns ids in the order getTriggerCampaigns gives them, which the List.of comparisons below
     * depend on.
     */
    private static List<Long> matched(InAppRepository repository, String eid, JSONObject attrs) {
        List<Long> ids = new ArrayList<>();
        for (Campaign c : repository.getTriggerCampaigns(eid, attrs)) ids.add(c.getId());
        return ids;
    }

    @Test
    public void campaignsMatchByEventAndFilters() throws Exception {
        InAppRepository repository = new InAppRepository();
        JSONArray both = new JSONArray().put(filter("amount", "gte", 10, null)).put(filter("sku", "eq", "tea", null));
        repository.loadConfig(iam(-1,
                campaign(1, "purchase", 0, 0, 1, 0).put("fs", both),
                campaign(2, "purchase", 0, 0, 1, 0).put("fs", both).put("fo", "OR"),
                campaign(3, "purchase", 0, 0, 1, 0),
                campaign(4, "open", 0, 0, 1, 0)), true);
        // An amount of 10 meets gte 10 and the sku matches, so all three purchase campaigns match,
        // while campaign 4 waits for "open".
        assertEquals(List.of(1L, 2L, 3L), matched(repository, "purchase", new JSONObject().put("amount", 10).put("sku", "tea")));
        // The string "12.5" still compares as a number and passes gte 10, but sku "milk" fails eq.
        // Campaign 1 needs both filters to pass, and campaign 2 with "OR" needs only one.
        assertEquals(List.of(2L, 3L), matched(repository, "purchase", new JSONObject().put("amount", "12.5").put("sku", "milk")));
        // With no attributes no filter can pass, which leaves only the filterless campaign 3.
        assertEquals(List.of(3L), matched(repository, "purchase", null));
        assertEquals(List.of(4L), matched(repository, "open", null));
    }

    @Test
    public void filterOperators() throws Exception {
        TriggerEvaluator evaluator = TriggerEvaluator.Companion.getInstance();
        // seen is 2 days old, so it falls in the last 3 days; old is 9 days old, outside the last
        // week.
        JSONObject attrs = new JSONObject().put("n", 5).put("s", "green tea").put("tags", new JSONArray().put("vip"))
                .put("seen", System.currentTimeMillis() - 2 * DAY).put("old", System.currentTimeMillis() - 9 * DAY);
        // Cases to note: "5.0" equals 5 numerically, and eq on a string is exact. neq on a missing
        // attribute is true, and 5 lies between 1 and 5. contains on an array needs a whole
        // element, so "vi" fails and "vip" passes. An unknown operator is false.
        Object[][] cases = {
                {filter("n", "eq", "5.0", null), true}, {filter("s", "eq", "green", null), false},
                {filter("n", "neq", 6, null), true}, {filter("missing", "neq", 6, null), true},
                {filter("n", "gt", 5, null), false}, {filter("n", "gte", 5, null), true},
                {filter("n", "lt", "6", null), true}, {filter("n", "lte", 4, null), false}, {filter("s", "gt", 1, null), false},
                {filter("n", "between", 1, 5), true}, {filter("n", "between", 6, 9), false},
                {filter("s", "contains", "tea", null), true}, {filter("tags", "contains", "vi", null), false},
                {filter("tags", "contains", "vip", null), true}, {filter("s", "notContains", "tea", null), false},
                {filter("s", "isSet", null, null), true}, {filter("missing", "isSet", null, null), false},
                {filter("missing", "notSet", null, null), true},
                {filter("seen", "inLast", 3, "Days"), true}, {filter("old", "inLast", 1, "Weeks"), false},
                {filter("n", "unknown", 5, null), false},
        };
        for (Object[] c : cases) {
            // The filter's JSON is the assertion message, so a failing case names itself.
            assertEquals(c[0].toString(), c[1], evaluator.evaluate("e", "and", new JSONArray().put(c[0]), attrs));
        }
    }

    @Test
    public void capsAndDelays() throws Exception {
        InAppMessageManager manager = InAppMessageManager.Companion.getInstance();
        // The global delay is 1, and only campaign 13 does not ignore it. Campaign 11 caps at 2
        // shows a day, 12 has a 60 s cooldown, and 14 sets hours to 2.
        manager.getRepository().loadConfig(iam(1,
                campaign(11, "a", 2, 0, 1, 0), campaign(12, "b", 0, 60, 1, 0),
                campaign(13, "c", 0, 0, 0, 0), campaign(14, "d", 0, 0, 1, 2)), true);

        // never shown: every campaign may show, the global delay has nothing to count from
        assertEquals(List.of(13L), matched(manager.getRepository(), "c", null));
        manager.handleShown(false, 11);
        manager.handleDismissed(false, 11);
        // One show so far is under the day cap of 2, and 11 ignores the global delay.
        assertEquals(List.of(11L), matched(manager.getRepository(), "a", null));
        // the global delay (1 minute) holds back a campaign that does not ignore it
        assertEquals(List.of(), matched(manager.getRepository(), "c", null));
        manager.handleShown(false, 11);
        manager.handleDismissed(false, 11);
        // day cap 2 reached today; yesterday's shows do not count
        assertEquals(List.of(), matched(manager.getRepository(), "a", null));
        // Rewrites 11's stored show record with a last show a day ago, so today's count starts
        // again.
        SPUtils.putString("iam_campaign_info_11", new JSONObject().put("campaignId", 11).put("showCount", 2)
                .put("dayShowCount", 2).put("lastShowTime", System.currentTimeMillis() - DAY).toString());
        assertEquals(List.of(11L), matched(manager.getRepository(), "a", null));

        // cooldown of 60 s after a show
        manager.handleShown(false, 12);
        manager.handleDismissed(false, 12);
        assertEquals(List.of(), matched(manager.getRepository(), "b", null));
        // A last show 61 s ago is past the 60 s cooldown.
        SPUtils.putString("iam_campaign_info_12", new JSONObject().put("campaignId", 12).put("showCount", 1)
                .put("dayShowCount", 1).put("lastShowTime", System.currentTimeMillis() - 61_000).toString());
        assertEquals(List.of(12L), matched(manager.getRepository(), "b", null));

        // a show stores the next show time (2 hours on); a preview is not held back by it
        manager.handleShown(false, 14);
        manager.handleDismissed(false, 14);
        // Waits for the event thread, which stores 14's next show time before getValue reads it.
        SingleThreadUtils.getSinglePool().submit(() -> { }).get(10, TimeUnit.SECONDS);
        long next = CampaignManager.getInstance().getValue(14L);
        // The stored value is in seconds: now / 1000 + 2 × 3600, that is now + 7200, within 5 s.
        assertEquals(System.currentTimeMillis() / 1000 + 7200, next, 5);
        assertFalse(manager.canShowInApp(false, 14));
        assertTrue(manager.canShowInApp(true, 14));
        manager.handleShown(false, 12);
        assertFalse(manager.canShowInApp(false, 12));
    }

    @Test
    public void configLoading() throws Exception {
        InAppRepository repository = new InAppRepository();
        // the cached (local) config loads once; campaigns without eid are dropped, a repeated id keeps its last
        repository.loadConfig(iam(0, campaign(21, "x", 0, 0, 1, 0), campaign(22, "", 0, 0, 1, 0),
                campaign(21, "y", 0, 0, 1, 0)), false);
        assertEquals(List.of(), matched(repository, "x", null));
        assertEquals(List.of(21L), matched(repository, "y", null));
        repository.loadConfig(iam(0, campaign(23, "y", 0, 0, 1, 0)), false);
        assertEquals(List.of(21L), matched(repository, "y", null));
        // the server's config replaces it, once; an empty one changes nothing
        repository.loadConfig(iam(0, campaign(24, "y", 0, 0, 1, 0)), true);
        assertEquals(List.of(24L), matched(repository, "y", null));
        repository.loadConfig(iam(0, campaign(25, "y", 0, 0, 1, 0)), true);
        repository.loadConfig(new JSONObject(), false);
        assertEquals(List.of(24L), matched(repository, "y", null));
    }
}
