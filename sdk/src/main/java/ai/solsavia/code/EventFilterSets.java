package ai.solsavia.code;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Event names and property keys the event pipeline treats specially.
 */
public final class EventFilterSets {
    /**
     * Shared by the two sets below. Each set gets its own unmodifiable copy, so the two can differ
     * later.
     */
    private static final String[] USER_OPERATIONS = {
            "#user_set", "#user_set_once", "#user_add", "#user_unset", "#user_del",
            "#user_append", "#user_uniq_append"
    };

    // SDK and user-profile events: saved without asking the TrackEventListener
    public static final Set<String> bypassListenerEvents = setOf("#sdk_init", USER_OPERATIONS);

    // Events that get no #push_cids
    public static final Set<String> noCampaignEvents = setOf("#sdk_init", USER_OPERATIONS);

    // Reserved ("#") keys a userSetOnce may carry
    public static final Set<String> SET_ONCE_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("#first_install_time", "#first_open_time")));

    private EventFilterSets() {
    }

    /**
     * Puts first and rest into one unmodifiable set, where duplicates collapse. Writing to the
     * result throws UnsupportedOperationException.
     */
    private static Set<String> setOf(String first, String[] rest) {
        Set<String> set = new HashSet<>(Arrays.asList(rest));
        set.add(first);
        return Collections.unmodifiableSet(set);
    }
}
