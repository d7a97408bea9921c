/*
 * Holds list-valued rules and builds the default list through its rule constructor, with
 * valueClass giving the element type.
 */
package ai.bellalin.core

internal class ListAdapter<E: Any>(
  constructor: RuleConstructor<List<E>>,
  val valueClass: Class<E>
) : RuleHolder<List<E>>(constructor) {

  override fun createDefault(): List<E> {
    return ruleConstructor.createInstance()
  }
}
