/*
 * Defines the shared vocabulary for in-process broadcasts: intent-extra key strings, event
 * categories, OMSDK event names, MRAID command strings and adapter statuses. It also provides one
 * sender that delivers Intents through LocalBroadcastManager, using the app context held by
 * SdkGlobals. Broadcasts reach only receivers registered in the same process. SdkGlobals must have
 * an app context before sending, or the broadcast is silently dropped.
 */
package ai.bellalin.core

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object BroadcastConstants {

    /** Intent-extra keys, event names/types, mock-response type strings, etc. */

    enum class EventType {
        NETWORK_REQUEST_RESPONSE,
        FOCUS_CHANGE,
        MOCK_RESPONSE_USE,
        ADAPTER_LOAD,
        ADAPTER_SHARE,
        AUCTION,
        RENDERING,
        ADAPTER_INIT,
        TIME_OUT,
        OMSDK
    }

    /**
     * Single shared BroadcastSender, created when BroadcastConstants is first accessed; callers
     * use this instance rather than constructing their own.
     */
    val sender = BroadcastSender()

    // Common keys
    const val requestKey = "request"

    const val requestTypeKey = "request_type"
    const val responseKey = "response"
    const val urlKey = "url"
    const val responseCodeKey = "response_code"
    const val focusChangeKey = "focus_change"
    const val mockResponseTypeKey = "mock_response_type"
    const val mockResponseKey = "mock_response"
    const val adapterInitKey = "adapter_init"
    const val adapterInitPayloadKey = "adapter_init_payload"
    const val timeOutKey = "time_out"

    // Intent data keys
    const val configKey = "config"
    const val adKey = "ad"

    // Adapter status keys
    const val adapterLoadKey = "adapter_load"
    const val adapterStatusKey = "adapter_status"
    const val auctionCompleteKey = "auction_complete"
    const val sharedStatusKey = "shared_status"

    // Rendering status keys
    const val renderingGetterSetterTypeKey = "rendering_getter_setter_type"
    const val renderingGetterSetterValueKey = "rendering_getter_setter_value"

    // OMSDK types
    const val omsdkLoadStatusKey = "omsdk_load_status"
    const val omsdkImpressionKey = "omsdk_impression"
    const val omsdkVideoEventsKey = "omsdk_video_events"

    /**
     * Each constant carries a lowercase string in value that differs from its enum name
     * (LOAD_STATUS gives "load_status"), so compare strings against value, not name.
     */
    enum class OmsdkEventType(val value: String) {
        LOAD_STATUS("load_status"),
        IMPRESSION("impression"),
        VIDEO_EVENTS("video_events")
    }

    /**
     * The strings mix camelCase ("playVideo", "fireAdReady", "onVideoEvent") and snake_case
     * ("get_max_size"), so they cannot be derived from the constant names; for example,
     * VIDEO_EVENT maps to "onVideoEvent".
     */
    enum class MraidCommand(val value: String) {
        OPEN("open"),
        CLOSE("close"),
        EXPAND("expand"),
        PLAY_VIDEO("playVideo"),
        RESIZE("resize"),
        SET_EXPAND("set_expand"),
        GET_EXPAND("get_expand"),
        SET_RESIZE("set_resize"),
        GET_RESIZE("get_resize"),
        GET_MAX_SIZE("get_max_size"),
        GET_PLACEMENT_TYPE("get_placement_type"),
        GET_STATE("get_state"),
        GET_SCREEN_SIZE("get_screen_size"),
        GET_DEFAULT_POSITION("get_default_position"),
        GET_CURRENT_POSITION("get_current_position"),
        GET_ORIENTATION("get_orientation"),
        SET_ORIENTATION("set_orientation"),
        CUSTOM_CLOSE("custom_close"),
        ERROR("error"),
        IS_VIEWABLE("is_viewable"),
        FIRE_AD_READY("fireAdReady"),
        FIRE_AD_FAILED("fireAdFailed"),
        VIDEO_EVENT("onVideoEvent")
    }

    enum class AdapterStatus {
        LOAD_SUCCESS,
        LOAD_FAILURE,
        LOAD_TIMED_OUT,
        AUCTION_COMPLETE,
        SHARED_AND_LOADING,
        CACHED
    }

    class BroadcastSender {
        fun sendLocalBroadcast(intent: Intent) {
            // With no app context set, nothing is sent and no error is raised.
            SdkGlobals.helper.getAppContext()?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }
        }
    }
}
