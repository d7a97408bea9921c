package ai.bellalin.core

/**
 * Holds the last set value for the whole app process.
 * The value is kept in memory only and does NOT survive an app restart.
 */
object StoredValueHolder {

    /**
     * This is null until first assigned, including after every process restart.
     */
    var storedValue: String? = null

}
