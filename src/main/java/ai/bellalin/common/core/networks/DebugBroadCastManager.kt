/*
 * Defines the debug broadcast actions, the intent extra keys and the mock-response type values,
 * and sends a given Intent through the LocalBroadcastManager of the stored application context.
 */
package ai.bellalin.common.core.networks

import ai.bellalin.common.core.utils.SdkUtils
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class DebugBroadCastManager {
    enum class BroadCastActions {
        NETWORK_REQUEST_RESPONSE,
        FOCUS_CHANGE,
        MOCK_RESPONSE_USE,
    }

    companion object {
        const val KEY_REQUEST = "request"
        const val KEY_RESPONSE = "response"
        const val KEY_URL = "url"
        const val KEY_RESPONSE_CODE = "response_code"
        const val KEY_FOCUS_CHANGE = "focus_change"
        const val KEY_TYPE_MOCK_RES = "mock_response_type"
        const val KEY_MOCK_RES = "mock_response"

        const val MOCK_TYPE_CONFIG = "config"
        const val MOCK_TYPE_AD = "ad"

        /**
         * When SdkUtils.sApplicationContext is null, the intent is silently not sent, so the
         * caller gets no sign that nothing was broadcast.
         */
        fun broadCastResponse(intent:Intent){
            SdkUtils.sApplicationContext?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }

        }
    }
}
