/*
 * Holds a process-wide logging flag that starts false and changes only through setEnabled; reset
 * does nothing.
 */
package ai.bellalin.common.utils

internal object LogSettings {

    private val TAG: String = LogSettings::class.java.name

    var enabled: Boolean = false
        private set

    fun setEnabled(enable: Boolean) {
        enabled = enable
    }

    fun reset() {
        // No-op
    }
}
