package ai.bellalin.core

/**
 * A fixed name and version pair that subclasses can extend. getVersionString returns the version
 * unchanged.
 */
internal open class NameVersionPair(val name: String, val version: String) {

    /** returns the version as a string **/
    fun getVersionString() = version

}
