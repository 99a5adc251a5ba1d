package ai.solsavia.common.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-or-empty checks for org.json containers.
 */
public final class ExtensionUtilsKt {
    /**
     * 判断JSONArray是否为null或者为空
     *
     * @return 判断结果
     */
    public static final boolean isNullOrEmpty(JSONArray $this$isNullOrEmpty) {
        // Null counts as empty, so callers need no separate null check.
        return $this$isNullOrEmpty == null || $this$isNullOrEmpty.length() == 0;
    }

    /**
     * 判断JSONObject是否为null或者为空
     *
     * @return 判断结果
     */
    public static final boolean isNullOrEmpty(JSONObject $this$isNullOrEmpty) {
        // Null counts as empty, so callers need no separate null check.
        return $this$isNullOrEmpty == null || $this$isNullOrEmpty.length() == 0;
    }
}
