/*
 * Keeps a process-wide strict-mode flag that enableStrictMode switches, while enablePolicyCheck
 * applies no checks.
 */
package ai.bellalin.common.utils

object StrictModePolicy {

    @Suppress("unused")
    private val TAG = StrictModePolicy::class.java.name

    private var isEnabled = false

    fun enableStrictMode(enable: Boolean) {
        isEnabled = enable
    }

    fun enablePolicyCheck() {
        // No policy checks are applied.
    }
}
