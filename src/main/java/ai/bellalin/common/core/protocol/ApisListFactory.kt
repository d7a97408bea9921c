/*
 * Factory for the apis list adapter; create returns a new empty ArrayList of Int each call.
 */
package ai.bellalin.common.core.protocol

import ai.bellalin.core.RuleConstructor

class ApisListFactory : RuleConstructor<List<Int>> {

  fun createEmptyList(): List<Int> = ArrayList<Int>()

  override fun create(): Any {

    return ArrayList<Int>()
  }
}
