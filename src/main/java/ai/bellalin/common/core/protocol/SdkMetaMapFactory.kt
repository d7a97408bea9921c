/*
 * Factory for the hbSdkMeta map adapter; create returns a new empty HashMap of String to String
 * each call.
 */
package ai.bellalin.common.core.protocol

import ai.bellalin.core.RuleConstructor

class SdkMetaMapFactory : RuleConstructor<Map<String, String>> {

  fun createEmptyMap(): Map<String, String>? = HashMap()

  override fun create(): Any {

    return HashMap<String, String>()
  }
}
