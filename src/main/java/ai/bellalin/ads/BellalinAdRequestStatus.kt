/*
 * Defines the fixed set of outcomes an ad request can end in, each carrying a readable message
 * that callers can show or log. Most cases are singletons with fixed text. The classes that take a
 * nullable message use their built-in text only when given null, so an empty string is kept as is.
 * A nested sealed family holds adapter-level failures, and two of them build their text by putting
 * a key name into a template. @Keep stops shrinking tools from removing or renaming these types.
 */
package ai.bellalin.ads

import androidx.annotation.Keep

@Keep
sealed class BellalinAdRequestStatus(val message: String) {
    // region SDK Side fail reason
    object NoFill : BellalinAdRequestStatus("Server did not return an ad")

    /**
     * The constructor has no default, so callers must pass a value. Passing null gives the default
     * text.
     */
    class ServerError(message: String?) :
        BellalinAdRequestStatus(message ?: "The Ad Server encountered an error when processing the ad request. This may be a transient issue. Please try again in a few minutes")

    /**
     * The parameter defaults to null, so InternalError() gets the built-in text.
     */
    class InternalError(message: String? = null) :
        BellalinAdRequestStatus(message ?: "SDK failed due to an internal error.")

    class InValidAdResponse(message: String? = null) :
        BellalinAdRequestStatus(message ?: "The response received could not be parsed.")

    object UnKnownError : BellalinAdRequestStatus("SDK could not be initialized; an unexpected error was encountered.")
    object NetworkUnreachable : BellalinAdRequestStatus("Ad failed to load because no internet connection is available")
    object AdActive :
        BellalinAdRequestStatus("A new request to show an ad is sent to the SDK while this ad is already shown to the user")

    object NullContext : BellalinAdRequestStatus("SDK failed to initialize because the context supplied is null.")
    object OSNotSupported : BellalinAdRequestStatus("SDK failed to initialize because the minimum supported Android version is 19")
    object InvalidAppId : BellalinAdRequestStatus("SDK failed to initialize because the app id is invalid")
    object ConfigurationError : BellalinAdRequestStatus("Invalid configuration is supplied, please supply valid inputs")
    object SdkNotInitialized : BellalinAdRequestStatus("SDK has not been initialized.")
    object InvalidAdSize : BellalinAdRequestStatus("Banner ad size is invalid")
    object MonetizationDisabled : BellalinAdRequestStatus("Failed to load an ad because MonetizationDisabled flag is enabled")
    class ConfigFetchFailed(message: String? = null) :
        BellalinAdRequestStatus(message ?: "SDK failed to initialize because config fetch failed")

    /**
     * The constructor has no default, so callers must pass null to get the "load already in
     * progress" text.
     */
    class InvalidLoadRequest(message: String?) :
        BellalinAdRequestStatus(message ?: "Failed to complete this load call because a load is already in progress")

    object MissingRequiredDependencies :
        BellalinAdRequestStatus("SDK did not find the mandatory dependency")

    class RequestInvalid(message: String? = null) :
        BellalinAdRequestStatus(message ?: "An invalid ad request was sent and was rejected by the Ad Network. Please validate the ad request and try again")

    object ServerUnreachable :
        BellalinAdRequestStatus("SDK failed to initialize because no internet connection is available")

    object FetchTimeout :
        BellalinAdRequestStatus("The Ad Request timed out waiting for a response from the network. This can be caused due to a bad network connection. Please try again after a few minutes.")
    // endregion

    sealed class AdapterAdRequestStatus(message: String) : BellalinAdRequestStatus(message) {
        // Templates for the key-name cases. The placeholder is replaced by the caller's key name.
        // CUSTOM_MESSAGE is only the placeholder, so the key name argument becomes the whole
        // reason.
        enum class KEYNAMESTATUS(val value: String) {
            INVALID_KEY("Invalid <key_name>"),
            INVALID_KEY_FORMAT("Invalid <key_name> format"),
            CUSTOM_MESSAGE("<key_name>")
        }

        // Every placeholder match is replaced, ignoring case. For example, ("appId",
        // INVALID_KEY_FORMAT) gives "Adapter Configuration is not valid due to Invalid appId
        // format".
        class InvalidAdapterConfig(keyname: String, keynamestatus: KEYNAMESTATUS) :
            AdapterAdRequestStatus(
                "Adapter Configuration is not valid due to " + keynamestatus.value.replace(
                    oldValue = "<key_name>",
                    newValue = keyname,
                    ignoreCase = true
                )
            )

        // The default text contains a newline, so it shows as two lines.
        class ObjectCreationFailed(customMessage: String? = null) :
            AdapterAdRequestStatus(customMessage ?: "Adapter Object Creation failed\nMandatory param missing")

        // The reason is required and is used word for word, with no fallback text.
        class S2SRenderError(errorReason: String) :
            AdapterAdRequestStatus(errorReason)

        // Built the same way as InvalidAdapterConfig. For example, ("timeout", CUSTOM_MESSAGE)
        // gives "Network failed to initialize due to timeout".
        class ThirdPartyNetworkInitializationFailed(
            keyname: String,
            keynamestatus: KEYNAMESTATUS
        ) :
            AdapterAdRequestStatus(
                "Network failed to initialize due to " + keynamestatus.value.replace(
                    oldValue = "<key_name>",
                    newValue = keyname,
                    ignoreCase = true
                )
            )

        class InvalidAdMarkup(customMessage: String? = null) :
            AdapterAdRequestStatus(
                customMessage ?: "The Ad markup is\n1.empty\n2.invalid"
            )

        class FailedToShow(customMessage: String? = null) :
            AdapterAdRequestStatus(
                customMessage ?: "Ad Show Failed."
            )

        object WrongInitType :
            AdapterAdRequestStatus("SDK is supposed to be initialized through a different implementation")


        // This is a class, not the top-level NoFill object. Each call makes a new instance, so
        // match it with `is` rather than `==`. Inside this nested scope, a bare NoFill refers to
        // this class.
        class NoFill(customMessage: String? = null) :
            AdapterAdRequestStatus(customMessage ?: "Adapter did not return an ad")

        // Unlike the AuctionTimeOut just below it, this one is an AdapterAdRequestStatus.
        object LineItemTimeOut : AdapterAdRequestStatus("The network adapter timed out")

        // It is declared in this scope but extends BellalinAdRequestStatus directly, so `is
        // AdapterAdRequestStatus` is false for it. It is also a different object from the
        // top-level AuctionTimeOut, even though the message is the same.
        object AuctionTimeOut :
            BellalinAdRequestStatus("Failed to get an ad because the auction timed out")

        // It extends BellalinAdRequestStatus directly, so `is AdapterAdRequestStatus` is false for
        // it.
        object ImpressionDefinitionNotMet :
            BellalinAdRequestStatus("Ad fill did not result in an impression as ad object destroyed before impression occurred")

        // It extends BellalinAdRequestStatus directly. The adapter name goes into the text exactly as
        // given.
        class AdapterNotFound(adapterName: String = "") :
            BellalinAdRequestStatus("The $adapterName adapter requested is either not included or the configuration is invalid")

        // The parameter defaults to null, so AdapterError() gets the "unknown reason" text.
        class AdapterError(customMessage: String? = null) :
            AdapterAdRequestStatus(customMessage ?: "Adapter load failed due to an unknown reason.")
    }

    /**
     * Outside AdapterAdRequestStatus, a bare AuctionTimeOut resolves to this object. Inside that
     * scope, it resolves to the nested one.
     */
    object AuctionTimeOut :
        BellalinAdRequestStatus("Failed to get an ad because the auction timed out")

    object AuctionNoFill :
        BellalinAdRequestStatus("No ads to show because the auction did not return a winning bid")

    /**
     * This is a top-level case, so `is AdapterAdRequestStatus` is false for it.
     */
    object RenderTimeout :
        BellalinAdRequestStatus("Bid took too long to render.")

}
