package ai.solsavia.code

import ai.solsavia.common.utils.ContextUtils
import android.app.Application
import android.content.Context
import java.lang.ref.SoftReference

/**
 * The cached Application, filled by ContextUtils.getApplication.
 */
object ApplicationHolder {
    /**
     * A soft reference may be cleared under memory pressure, so get() can return null.
     */
    @Volatile
    var applicationRef: SoftReference<Application>? = null
}

/**
 * The application context, or null when no Application can be reached.
 */
val appContext: Context?
    get() = ContextUtils.getApplication()
