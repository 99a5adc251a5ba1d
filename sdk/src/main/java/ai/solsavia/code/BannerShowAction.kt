/*
 * Shows an in-app message over the given activity when invoked. It first removes the controller's
 * timeout runnable from the controller's main handler, then on the UI thread checks the banner
 * height and the shared sAttached flag. It wraps the controller's web view in an
 * AnimatedOverlayView, sizes and places it, adds it to the decor view's root FrameLayout and plays
 * the enter animation. A failed check releases the controller with AnimationType.NONE. sAttached
 * is read through the class, so it is shared by every controller and is set before the view is
 * added.
 */
package ai.solsavia.code

import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.ScreenUtils
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

internal class BannerShowAction(private val controller: InAppMessageWebController, private val iamMessage: InAppMessage, private val campaignId: Long, private val activity: Activity,) : () -> Unit {

    override fun invoke() {
        postShowBanner()
    }

    private fun postShowBanner() {
        // Removing the timeout first keeps the controller's timeout runnable from running once
        // showing has begun, even though the banner itself is only posted to the UI thread.
        controller.mainHandler.removeCallbacks(controller.timeoutRunnable)
        ExecutorUtils.runOnUiThread { showBanner(iamMessage, controller, campaignId,
            activity
        )
        }
    }

    companion object {

        /**
         * Only type 0 needs a positive bannerHeight, because the other types fill the parent and
         * never read it.
         */
        private fun showBanner(iamMessage: InAppMessage, controller: InAppMessageWebController, campaignId: Long, activity: Activity) {
            // type 0 为 banner
            if (iamMessage.type == 0 && controller.bannerHeight <= 0) {
                logW("InApp.IAMController banner show failed, height is 0, campaignId: $campaignId")
                controller.release(false, AnimationType.NONE)
                return
            }
            // The flag is read and then set in two separate steps on the UI thread. A message that
            // finds it already set is released, not queued.
            if (InAppMessageWebController.sAttached.get()) {
                logW("InApp.IAMController banner show failed, another one will show, campaignId: $campaignId")
                controller.release(false, AnimationType.NONE)
                return
            }
            InAppMessageWebController.sAttached.set(true)
            controller.containerHolder = AnimatedOverlayView(controller.context)
            controller.setupWebView(iamMessage.type, iamMessage.position)
            controller.containerHolder?.addView(controller.webView)
            controller.containerHolder?.let { container ->
                val animationType = iamMessage.animation.enter
                val width: Int
                val height: Int
                // A banner is 360 dp wide and bannerHeight dp tall, each converted through dip2px.
                // Any other type uses MATCH_PARENT both ways, and it gets no gravity or margin
                // below.
                if (iamMessage.type == 0) {
                    width = ScreenUtils.dip2px(controller.context, 360f)
                    height = ScreenUtils.dip2px(controller.context, controller.bannerHeight)
                } else {
                    width = FrameLayout.LayoutParams.MATCH_PARENT
                    height = FrameLayout.LayoutParams.MATCH_PARENT
                }

                val layoutParams = FrameLayout.LayoutParams(width, height)
                if (iamMessage.type == 0) {
                    // position 0 为顶部，其余为底部
                    layoutParams.gravity = (if (iamMessage.position == 0) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
                    // Only the anchored edge gets the margin: position 0 sets topMargin, and any
                    // other position sets bottomMargin.
                    val margin = iamMessage.margin
                    if (iamMessage.position == 0) {
                        layoutParams.topMargin = ScreenUtils.dip2px(controller.context, margin)
                    } else {
                        layoutParams.bottomMargin = ScreenUtils.dip2px(controller.context, margin)
                    }
                }
                try {
                    // The cast throws if the lookup returns null or the root is not a FrameLayout.
                    // That case, and any failure in addView or the animation, lands in the catch,
                    // which detaches the container.
                    val rootContent = activity.window.decorView.findViewById<View>(
                        android.R.id.content
                    )?.rootView as FrameLayout
                    rootContent.addView(container, layoutParams)
                    container.playEnterAnimation(animationType)
                } catch (e: Throwable) {
                    container.removeSelf()
                }
            }
        }
    }
}
