/*
 * Lazily creates one shared InAppManager under a synchronized lazy and forwards in-app display
 * requests to InAppMessageManager.instance, obtained once during construction. If getting that
 * instance throws, the error is printed and logged, the handler stays null, and every later
 * showInAppIfPossible call does nothing.
 */
package ai.solsavia.analyse.core.iam

import ai.solsavia.common.log.logW
import ai.solsavia.push.iam.InAppMessageManager
import org.json.JSONObject
import kotlin.LazyThreadSafetyMode

class InAppManager private constructor() : InAppHandler {

    private var mInAppHandler: InAppHandler? = null

    companion object {
        @JvmStatic
        val instance: InAppManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            InAppManager()
        }
    }

    init {
        loadInAppHandler()
    }

    private fun isInAppModuleActive(): Boolean {
        return mInAppHandler != null
    }

    /**
     * Called only from init, so a handler that failed to load is never retried for the life of the
     * singleton.
     */
    private fun loadInAppHandler() {
        try {
            // The handler is the InAppMessageManager singleton (its repository and listeners); any
            // failure to create it leaves it null instead of crashing startup.
            mInAppHandler = InAppMessageManager.instance
        } catch (e: Throwable) {
            e.printStackTrace()
            logW("InApp.InAppManager loadInAppHandler() : InApp Module not present ")
        }
    }

    override fun showInAppIfPossible(
        eid: String?,
        attributes: JSONObject?,
        extras: JSONObject?
    ) {
        if (isInAppModuleActive()) {
            mInAppHandler?.showInAppIfPossible(eid, attributes, extras)
        }
    }
}
