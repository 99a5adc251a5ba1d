/*
 * Plays enter and exit animations on a transparent FrameLayout by mapping each AnimationType to an
 * anim resource. The enter animation leaves the view at its final transform. The exit animation
 * starts, and after the animation's duration has passed a delayed task detaches the view and runs
 * the callback. NONE skips all animation, and on exit it detaches the view and calls back at once.
 */
package ai.solsavia.code

import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.sdk.code.R
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout

/**
 * 全屏透明容器，负责在该 View 上执行进出动画。
 */
internal class AnimatedOverlayView(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun playEnterAnimation(type: AnimationType) {
        if (type == AnimationType.NONE) return
        val resId = when (type) {
            AnimationType.SLIDE_UP -> R.anim.em_iam_slide_up_in
            AnimationType.SLIDE_DOWN -> R.anim.em_iam_slide_down_in
            AnimationType.SLIDE_LEFT -> R.anim.em_iam_slide_left_in
            AnimationType.SLIDE_RIGHT -> R.anim.em_iam_slide_right_in
            AnimationType.FADE -> R.anim.em_iam_fade_in
            AnimationType.NONE -> 0
        }
        val anim = AnimationUtils.loadAnimation(context, resId).apply {
            // Keeps the view at the animation's end state once it finishes; without this the view
            // would jump back to where the animation started.
            fillAfter = true
        }
        startAnimation(anim)
    }

    fun playExitAnimation(animType: AnimationType, onEnd: (() -> Unit)?) {
        if (animType == AnimationType.NONE) {
            // 无动画时直接移除并回调
            removeSelf()
            onEnd?.invoke()
            return
        }

        val resId = when (animType) {
            AnimationType.SLIDE_UP -> R.anim.em_iam_slide_up_out
            AnimationType.SLIDE_DOWN -> R.anim.em_iam_slide_down_out
            AnimationType.SLIDE_LEFT -> R.anim.em_iam_slide_left_out
            AnimationType.SLIDE_RIGHT -> R.anim.em_iam_slide_right_out
            AnimationType.FADE -> R.anim.em_iam_fade_out
            AnimationType.NONE -> 0
        }

        val anim = AnimationUtils.loadAnimation(context, resId)
        startAnimation(anim)
        // 动画时长结束后移除并回调
        ExecutorUtils.postDelayed({
            removeAndNotify(this, onEnd)
        }, anim.duration)
    }

    private fun removeAndNotify(view: AnimatedOverlayView, onEnd: (() -> Unit)?) {
        view.removeSelf()
        onEnd?.invoke()
    }

    /**
     * Clears the children, then detaches from the parent only when that parent is a ViewGroup, so
     * an unattached view is left as it is. Any Throwable is swallowed.
     */
    fun removeSelf() {
        try {
            removeAllViews()
            (parent as? ViewGroup)?.removeView(this)
        } catch (_: Throwable) {}
    }
}
