/*
 * Produces default rules through its RuleConstructor; createDefault is open for overriding.
 */
package ai.bellalin.core

open class RuleHolder<T>(var ruleConstructor: RuleConstructor<T>) {

    open fun createDefault(): T? = ruleConstructor.createInstance()
}
