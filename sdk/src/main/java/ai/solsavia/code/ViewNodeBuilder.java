/*
 * getViewPosition climbs the parent chain from a view, keeping the child one step below the
 * current parent, and asks each list-type parent where that child sits; the first that knows
 * answers. RecyclerView is found by walking class names and queried by reflection, so a failed
 * lookup gives -1 and the climb goes on upward.
 */
package ai.solsavia.code;

import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import java.lang.reflect.Method;

/**
 * Reads where a clicked view sits in a list (AdapterView, ExpandableListView or RecyclerView).
 */
public class ViewNodeBuilder {
    public static final String LOG_PREFIX = "ViewNodeBuilder: ";

    public static final class InstanceHolder {
        public static final ViewNodeBuilder INSTANCE = new ViewNodeBuilder();
    }

    /**
     * Walks up from the view to the nearest list holding it and answers the item's position in
     * that list, or null when the view is in no list. An ExpandableListView child answers
     * "group:child".
     */
    public ViewPosition getViewPosition(View view) {
        if (view == null) return null;
        View child = view;
        ViewParent parent = view.getParent();
        // The loop ends at the root, whose parent is not a View.
        while (parent instanceof View) {
            // ExpandableListView is itself an AdapterView, so it must be tested first, or its flat
            // position would be reported instead of group and child.
            if (parent instanceof ExpandableListView) {
                ExpandableListView listView = (ExpandableListView) parent;
                int flatPosition = listView.getPositionForView(child);
                if (flatPosition != AdapterView.INVALID_POSITION) {
                    // The flat position counts groups and visible children together; e.g. with
                    // group 0 expanded to two children, flat 3 is group 1, giving "1".
                    long packed = listView.getExpandableListPosition(flatPosition);
                    int type = ExpandableListView.getPackedPositionType(packed);
                    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        return new ViewPosition(ExpandableListView.getPackedPositionGroup(packed) + ":"
                                + ExpandableListView.getPackedPositionChild(packed));
                    } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                        return new ViewPosition(String.valueOf(ExpandableListView.getPackedPositionGroup(packed)));
                    }
                }
            } else if (parent instanceof AdapterView) {
                int position = ((AdapterView<?>) parent).getPositionForView(child);
                if (position != AdapterView.INVALID_POSITION) {
                    return new ViewPosition(String.valueOf(position));
                }
            } else if (isRecyclerView(parent.getClass())) {
                int position = getChildAdapterPosition(parent, child);
                // A negative answer means the view has no adapter position or reflection failed;
                // either way the climb continues.
                if (position >= 0) {
                    return new ViewPosition(String.valueOf(position));
                }
            }
            // The current parent becomes the child, so a view nested inside a row is matched
            // through that row.
            child = (View) parent;
            parent = parent.getParent();
        }
        return null;
    }

    // RecyclerView is matched by name, so neither AndroidX nor the support library is needed.
    private static boolean isRecyclerView(Class<?> cls) {
        while (cls != null) {
            String name = cls.getName();
            if ("androidx.recyclerview.widget.RecyclerView".equals(name)
                    || "android.support.v7.widget.RecyclerView".equals(name)) {
                return true;
            }
            // Superclasses are checked so that subclasses of RecyclerView match too.
            cls = cls.getSuperclass();
        }
        return false;
    }

    private static int getChildAdapterPosition(Object recyclerView, View child) {
        try {
            // getMethod finds public methods, declared or inherited, so it works on RecyclerView
            // subclasses.
            Method method = recyclerView.getClass().getMethod("getChildAdapterPosition", View.class);
            Object position = method.invoke(recyclerView, child);
            return position instanceof Integer ? (Integer) position : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
