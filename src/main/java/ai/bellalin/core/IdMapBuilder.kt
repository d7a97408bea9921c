package ai.bellalin.core

import ai.bellalin.common.configs.RootConfig
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Builds the id map of an ad request: the ids whose flag is on in the root config, each left out
 * when it is null.
 */
internal class IdMapBuilder(private val ids: RootConfig.IdParams?) {

    fun build(): String {
        val idMap = JSONObject()
        val androidId = AdvertisingIdHelper.getAndroidId()
        ids?.let {
            if (it.gpid) idMap.putOpt("gpid", AdvertisingIdHelper.adInfo?.id)
            if (it.um5) idMap.putOpt("um5", androidId?.let { id -> hash("MD5", id) })
            if (it.o1) idMap.putOpt("o1", androidId?.let { id -> hash("SHA-1", id) })
        }
        return idMap.toString()
    }

    private fun hash(algorithm: String, value: String): String =
        MessageDigest.getInstance(algorithm).digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
