/*
 * Holds the key under which SharedPrefs records its last write time.
 */
package ai.bellalin.core

object PrefKeys {

    const val LAST_TS_KEY = "last_ts"
}
