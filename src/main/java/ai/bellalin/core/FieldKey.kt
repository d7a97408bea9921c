/*
 * Keys a field by name and declaring class; equals and hashCode both depend on those, so equal
 * keys hash alike.
 */
package ai.bellalin.core

class FieldKey(val fieldName: String, val originClass: Class<*>) {

    override fun hashCode(): Int {
        return fieldName.hashCode() + originClass.name.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return (other is FieldKey
                && fieldName == other.fieldName && originClass == other.originClass
                )
    }
}
