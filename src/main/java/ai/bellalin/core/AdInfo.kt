package ai.bellalin.core

/**
 * The advertising id and the limited ad tracking flag (1 when limited) of the device.
 */
class AdInfo {
    var id: String? = null
    var limitAdTrackingFlag: Int = 0
}
