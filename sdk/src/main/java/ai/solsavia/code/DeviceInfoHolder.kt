package ai.solsavia.code

/**
 * Device facts kept for the process: the device-info session id and whether the OS is HarmonyOS.
 */
class DeviceInfoHolder private constructor() {

    companion object {
        /**
         * "" until a session id is assigned.
         */
        @Volatile
        var sessionId: String = ""

        // HarmonyOS reports its brand through com.huawei.system.BuildEx; the class is absent
        // elsewhere, which answers false.
        private val harmonyOS: Boolean by lazy {
            // lazy evaluates once per process and is synchronized by default. Any failure counts
            // as not HarmonyOS.
            try {
                val buildEx = Class.forName("com.huawei.system.BuildEx")
                val osBrand = buildEx.getMethod("getOsBrand").invoke(buildEx)
                "harmony".equals(osBrand?.toString(), ignoreCase = true)
            } catch (t: Throwable) {
                false
            }
        }

        fun isHarmonyOS(): Boolean = harmonyOS
    }
}
