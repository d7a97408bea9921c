/*
 * Holds one mutable, process-wide session id that any caller can read or replace; it is null until
 * assigned.
 */
package ai.bellalin.common.utils

object SessionUtils {
    var sessionId: String? = null
}
