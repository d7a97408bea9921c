/*
 * Holds map-valued rules and builds the default map through its rule constructor. Its get and set
 * operators act on a map passed in, not on stored state.
 */
package ai.bellalin.core

internal class MapAdapter<K : Any, V: Any> (
  constructor: RuleConstructor<Map<K, V>>,
  val valueClass: Class<*>,
) : RuleHolder<Map<K, V>>(constructor) {

  override fun createDefault(): Map<K, V>? {
    return ruleConstructor.createInstance()
  }

  operator fun get(key: K, map: Map<K, V>): V? {
    return map[key]
  }

  /**
   * Needs a MutableMap, because the held Map type is read-only.
   */
  operator fun set(key: K, value: V, map: MutableMap<K, V>) {
    map[key] = value
  }
}
