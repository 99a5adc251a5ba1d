package ai.solsavia.analyse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implemented by an ExpandableListAdapter to add its own properties to the click events of its
 * group and child items.
 */
public interface ExpandableListViewItemTrackProperties {
    /**
     * Positions are those of the clicked group and child; either method may throw JSONException
     * while building its properties.
     */
    JSONObject getChildItemTrackProperties(int groupPosition, int childPosition) throws JSONException;

    JSONObject getGroupItemTrackProperties(int groupPosition) throws JSONException;
}
