/*
 * Holds an SDK's name and version; getSdkVersion simply returns the version.
 */
package ai.bellalin.common

open class SdkInfo(val name: String, val version: String) {
    fun getSdkVersion(): String {
        return version
    }
}
