package ai.bellalin.sdk

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.JsonConverter
import org.json.JSONObject

@KeepFieldsAndConstructors
open class BellalinSerialization<T> {
  fun toJSON(): JSONObject? {
    // Passing the runtime class lets a subclass serialize its own fields, not just
    // BellalinSerialization's.
    return JsonConverter<T>().toJson(this, this.javaClass)
  }

  /**
   * Parses an entity from a [JSONObject].
   */
  fun fromJSON(jsonObject: JSONObject, obj: Class<T>): T? {
    return JsonConverter<T>().fromJson(jsonObject, obj)
  }
}
