/*
 * Converts dp sizes to pixels and reads the screen size, all from the context's current display
 * metrics. The class only holds static helpers and cannot be created.
 */
package ai.solsavia.common.utils

import android.content.Context

class ScreenUtils private constructor() {

    companion object {
        /**
         * dp 转 px, rounded to the nearest pixel
         */
        @JvmStatic
        fun dip2px(context: Context, dpValue: Float): Int {
            val scale = context.resources.displayMetrics.density
            // Adding 0.5 before truncating rounds a positive product to the nearest pixel. For
            // example, 3 dp at density 1.5 gives 4.5, plus 0.5 makes 5.0, which becomes 5.
            return (dpValue * scale + 0.5f).toInt()
        }

        @JvmStatic
        fun dip2px(context: Context, dpValue: Int): Int {
            return dip2px(context, dpValue.toFloat())
        }

        /**
         * 屏幕宽度（像素）
         */
        @JvmStatic
        fun getPhoneWidth(context: Context): Int {
            // These values come from the current resources, so width and height change places when
            // the device rotates.
            return context.resources.displayMetrics.widthPixels
        }

        /**
         * 屏幕高度（像素）
         */
        @JvmStatic
        fun getPhoneHeight(context: Context): Int {
            return context.resources.displayMetrics.heightPixels
        }
    }
}
