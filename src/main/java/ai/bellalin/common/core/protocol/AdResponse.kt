/*
 * Base response type carrying only the request id, open for subclasses to extend.
 */
package ai.bellalin.common.core.protocol

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
open class AdResponse {
  var requestId: String? = null
}
