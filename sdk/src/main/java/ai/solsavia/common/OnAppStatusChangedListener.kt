package ai.solsavia.common

import android.app.Activity

/**
 * App状态（前台/后台）变化监听器
 */
interface OnAppStatusChangedListener {
    /**
     * The app came to the foreground with this activity; isFirst is true for the first
     * foreground of the process (a launch rather than a return).
     */
    fun onForeground(activity: Activity, isFirst: Boolean)

    /**
     * The app went to the background with this activity; isLast is true when it is finishing and
     * no other activity is alive (the app is leaving).
     */
    fun onBackground(activity: Activity, isLast: Boolean)
}
