/*
 * Holds a failure as an ErrorCodes value plus an optional message, and maps integer codes back to
 * ErrorCodes. ErrorCodes mixes negative library codes, zero for no network, and HTTP status
 * numbers. fromValue tests the 2xx and 4xx ranges before exact matches, so a range match wins over
 * any constant with the same number.
 */
package ai.bellalin.common.core.networks

class NetworkError(
        val mErrorCode: ErrorCodes,
        val mErrorMessage: String?
) {
    enum class ErrorCodes(val errorCode: Int) {

        /**
         * fromValue(0) returns this. NetworkConnection uses it when no network is reachable.
         */
        NETWORK_UNAVAILABLE_ERROR(0),

        // Library error codes start from -1
        UNKNOWN_ERROR(-1), NETWORK_IO_ERROR(-2), OUT_OF_MEMORY_ERROR(-3), RESPONSE_EXCEEDS_SPECIFIED_SIZE_LIMIT(-4),

        GZIP_DECOMPRESSION_FAILED(-5),

        /**
         * Every 4xx status maps here, so callers see -6, not the real status. NetworkConnection
         * then reads the error body for an "errorMessage" field.
         */
        BAD_REQUEST(-6), GENERIC_HTTP_2XX(-7), CONTEXT_UNAVAILABLE(-8),

        /**
         * 204 falls inside 201..299, so fromValue(204) returns GENERIC_HTTP_2XX rather than this
         * entry.
         */
        HTTP_NO_CONTENT(204),

        HTTP_NOT_MODIFIED(304),

        HTTP_SEE_OTHER(303),

        /**
         * 404 is caught by the 400..499 range first, so fromValue(404) yields BAD_REQUEST.
         */
        HTTP_SERVER_NOT_FOUND(404),

        HTTP_MOVED_TEMP(302),

        HTTP_INTERNAL_SERVER_ERROR(500),

        HTTP_NOT_IMPLEMENTED(501),

        HTTP_BAD_GATEWAY(502),

        HTTP_SERVER_NOT_AVAILABLE(503),

        HTTP_GATEWAY_TIMEOUT(504),

        HTTP_VERSION_NOT_SUPPORTED(505);

    }

    companion object {

        /**
         * These messages are used when an exception is caught rather than a status read, so they
         * carry no server text.
         */
        const val UNKNOWN_ERROR_MSG: String = "UNKNOWN_ERROR"
        const val NETWORK_IO_ERROR_MSG: String = "NETWORK_IO_ERROR"
        const val OUT_OF_MEMORY_ERROR_MSG: String = "OUT_OF_MEMORY_ERROR"
        const val HTTP_GATEWAY_TIMEOUT_MSG: String = "HTTP_GATEWAY_TIMEOUT"

        /**
         * Get the error type from the HTTP response code received.
         *
         * @param errorCodeValue
         * An integer value to derive the type of error from.
         *
         * @return The error type derived from the server response.
         */
        fun fromValue(errorCodeValue: Int): ErrorCodes {
            // Example: 302 misses both ranges and matches HTTP_MOVED_TEMP below. 200 is outside
            // 201..299 and no constant uses it.
            if((errorCodeValue in 201..299)) {
                return ErrorCodes.GENERIC_HTTP_2XX
            } else if((errorCodeValue in 400..499)) {
                return ErrorCodes.BAD_REQUEST
            }

            when (errorCodeValue) {
                ErrorCodes.NETWORK_UNAVAILABLE_ERROR.errorCode -> return ErrorCodes.NETWORK_UNAVAILABLE_ERROR
                ErrorCodes.NETWORK_IO_ERROR.errorCode -> return ErrorCodes.NETWORK_IO_ERROR
                ErrorCodes.OUT_OF_MEMORY_ERROR.errorCode -> return ErrorCodes.OUT_OF_MEMORY_ERROR
                ErrorCodes.RESPONSE_EXCEEDS_SPECIFIED_SIZE_LIMIT.errorCode -> return ErrorCodes.RESPONSE_EXCEEDS_SPECIFIED_SIZE_LIMIT
                ErrorCodes.GZIP_DECOMPRESSION_FAILED.errorCode -> return ErrorCodes.GZIP_DECOMPRESSION_FAILED
                ErrorCodes.BAD_REQUEST.errorCode -> return ErrorCodes.BAD_REQUEST
                ErrorCodes.GENERIC_HTTP_2XX.errorCode -> return ErrorCodes.GENERIC_HTTP_2XX
                ErrorCodes.CONTEXT_UNAVAILABLE.errorCode -> return ErrorCodes.CONTEXT_UNAVAILABLE
                ErrorCodes.HTTP_NOT_MODIFIED.errorCode -> return ErrorCodes.HTTP_NOT_MODIFIED
                ErrorCodes.HTTP_SEE_OTHER.errorCode -> return ErrorCodes.HTTP_SEE_OTHER
                ErrorCodes.HTTP_MOVED_TEMP.errorCode -> return ErrorCodes.HTTP_MOVED_TEMP
                ErrorCodes.HTTP_INTERNAL_SERVER_ERROR.errorCode -> return ErrorCodes.HTTP_INTERNAL_SERVER_ERROR
                ErrorCodes.HTTP_NOT_IMPLEMENTED.errorCode -> return ErrorCodes.HTTP_NOT_IMPLEMENTED
                ErrorCodes.HTTP_BAD_GATEWAY.errorCode -> return ErrorCodes.HTTP_BAD_GATEWAY
                ErrorCodes.HTTP_SERVER_NOT_AVAILABLE.errorCode -> return ErrorCodes.HTTP_SERVER_NOT_AVAILABLE
                ErrorCodes.HTTP_GATEWAY_TIMEOUT.errorCode -> return ErrorCodes.HTTP_GATEWAY_TIMEOUT

                ErrorCodes.HTTP_VERSION_NOT_SUPPORTED.errorCode -> return ErrorCodes.HTTP_VERSION_NOT_SUPPORTED
            }
            // Reached by values with no match, such as 200 or 600.
            return ErrorCodes.UNKNOWN_ERROR
        }
    }
}
