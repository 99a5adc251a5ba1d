/*
 * Null-safe emptiness checks for org.json containers, so an optional array or object can be tested
 * in one call.
 */
package ai.solsavia.common.utils

import org.json.JSONArray
import org.json.JSONObject


/**
 * 判断JSONArray是否为null或者为空
 *
 * @return 判断结果
 */
fun JSONArray?.isNullOrEmpty(): Boolean {
    return this == null || this.length() == 0
}

/**
 * 判断JSONObject是否为null或者为空
 *
 * @return 判断结果
 */
fun JSONObject?.isNullOrEmpty(): Boolean {
    return this == null || this.length() == 0
}
