/*
 * Defines the abstract base for typed configs: each subclass supplies its JSON form and type
 * string, and the base holds a millisecond expiry that controls validity. Two configs are equal
 * when their types match, whatever their field values.
 */
package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConfigType
import org.json.JSONObject
import java.util.concurrent.TimeUnit

@KeepFieldsAndConstructors
abstract class Config(@IgnoreField var mType: ConfigType) {

    /**
     * Express expiry in millis.
     * default expiry is 24 hours (1 day).
     */
    var expiry: Long = TimeUnit.HOURS.toMillis(24)

    /**
     * A zero or negative expiry makes any config invalid, unless a subclass overrides isValid.
     */
    private val valid: Boolean get() = expiry > 0

    open fun isValid(): Boolean {
        return valid
    }

    abstract fun toJson(): JSONObject?

    abstract fun getType(): String

    override fun equals(other: Any?): Boolean {
        if (other !is Config) return false
        return mType.value == other.mType.value
    }

    /**
     * Hashing uses getType() while equals uses mType, so a subclass must return the same value
     * from both to keep hash-based collections consistent.
     */
    override fun hashCode(): Int {
        return getType().hashCode()
    }
}
