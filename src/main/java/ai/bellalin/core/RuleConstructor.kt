package ai.bellalin.core

/**
 * Supplies the empty container that a registered adapter fills when a list or map field is read
 * from JSON.
 */
interface RuleConstructor<T> {

    fun create(): Any

    @Suppress("UNCHECKED_CAST")
    fun createInstance(): T = create() as T
}
