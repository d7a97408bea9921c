/*
 * Runs ResponseManager's mock config response through the manager's validation and storage for the
 * given types, then broadcasts it as a config mock.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.common.ads.core.ResponseManager
import ai.bellalin.common.core.networks.DebugBroadCastManager

import android.content.Intent
import org.json.JSONObject

class ConfigMockBroadcaster(private val manager : AbstractConfigManager,private val arrayOfConfigTypes: MutableList<ConfigTypes>) {
    suspend fun run(){
            // A null mock becomes an empty object without "configs", so nothing is stored.
            manager.validateAndStoreResponse(arrayOfConfigTypes, ResponseManager.configResponse ?: JSONObject())
            val responseBroadCast = Intent(DebugBroadCastManager.BroadCastActions.MOCK_RESPONSE_USE.toString()).also {
                it.putExtra(DebugBroadCastManager.KEY_TYPE_MOCK_RES, DebugBroadCastManager.MOCK_TYPE_CONFIG)
                it.putExtra(DebugBroadCastManager.KEY_MOCK_RES, ResponseManager.configResponse.toString())
            }
            DebugBroadCastManager.broadCastResponse(responseBroadCast)
    }

}
