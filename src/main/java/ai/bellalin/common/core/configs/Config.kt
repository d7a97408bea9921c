package ai.bellalin.common.core.configs

import ai.bellalin.common.utils.json.IgnoreField
import org.json.JSONObject

/**
 * Config is a base class for configs. All config handlers will be having their own
 * config which extends from this base class.
 */
abstract class Config(@IgnoreField var mType: ConfigTypes) {

    // One day in milliseconds
    var expiry : Long = 86400000L
    /**
     * Computed once at construction from the default expiry, so later changes to expiry do not
     * affect it.
     */
    @IgnoreField
    private val isValid = expiry > 0L

    abstract fun toJson(): JSONObject?
    abstract fun getType(): String

    open fun isValid() =  this.isValid

    /**
     * Configs are equal when their types match, whatever their other fields, so a HashSet keeps at
     * most one config per type.
     */
    override fun equals(other: Any?): Boolean {
        if(other !is Config)
            return false
        return mType.value == other.mType.value
    }

    override fun hashCode(): Int {
        return getType().hashCode()
    }
}
