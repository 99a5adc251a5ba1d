package ai.solsavia.code;

import android.view.View;

public class ViewTagUtils {
    /**
     * The view's tag under the given id as a String, or null when the view or the tag is absent.
     */
    public static String getTagString(View view, int tagId) {
        if (view == null) return null;
        Object tag = view.getTag(tagId);
        // A tag that is not a String is turned into text with its toString.
        return tag == null ? null : tag.toString();
    }
}
