/*
 * Writes messages to the Android log according to a byte level. ERROR, WARNING and DEBUG messages
 * are filtered by pubLogLevel, which setLogLevel changes, and they are always written under the
 * publisher tag, not the tag argument. INTERNAL messages skip the filter, use the caller's tag,
 * and are split when long. pubLogLevel starts at NONE, so filtered messages stay silent until
 * setLogLevel raises it.
 */
package ai.bellalin.common.utils

import android.util.Log

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class Logger {

    companion object {
        const val PUBLISHER_FACING_LOGS_TAG = "[Bellalin]"
        fun log(
            level: Byte,
            tag: String,
            message: String,
            throwable: Throwable? = null
        ) {
            // A message passes when pubLogLevel is at least its level. For example, with WARNING
            // (2) set, ERROR (1) and WARNING (2) are shown and DEBUG (3) is dropped. A level byte
            // that matches no branch is dropped.
            if (level == InternalLogLevel.ERROR) {
                if (pubLogLevel >= InternalLogLevel.ERROR) {
                    Log.e(PUBLISHER_FACING_LOGS_TAG, message, throwable)
                }
            } else if (level == InternalLogLevel.WARNING) {
                if (pubLogLevel >= InternalLogLevel.WARNING) {
                    Log.w(PUBLISHER_FACING_LOGS_TAG, message, throwable)
                }
            } else if (level == InternalLogLevel.DEBUG) {
                if (pubLogLevel >= InternalLogLevel.DEBUG) {
                    Log.d(PUBLISHER_FACING_LOGS_TAG, message, throwable)
                }
            } else if (level == InternalLogLevel.INTERNAL) {
                // The split path does not pass the throwable on.
                if (message.length > 4000) largeLog(tag, message) else
                    Log.d(tag, message, throwable)
            }
        }

        fun eLog(
            tag: String,
            message: String,
            throwable: Throwable? = null
        ) {
            Log.e(tag, message, throwable)
        }

        fun iLog(
            tag: String,
            message: String,
            throwable: Throwable? = null
        ) {}
            

        @InternalLogLevel
        private var pubLogLevel: Byte = InternalLogLevel.NONE

        fun setLogLevel(logLevel: Byte) {
            pubLogLevel = logLevel
        }

        /**
         * Cuts the text into pieces of 4000 characters by recursion. For example, 9000 characters
         * are logged as 4000, 4000 and then 1000.
         */
        private fun largeLog(tag: String?, content: String) {
            if (content.length > 4000) {
                val chunk = content.substring(0, 4000)
                Log.d(tag, chunk)
                largeLog(tag, content.substring(4000))
            } else {
                Log.d(tag, content)
            }
        }
    }

    /**
     * With SOURCE retention the annotation only documents the allowed values; pubLogLevel still
     * accepts any byte.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class InternalLogLevel {
        companion object {
            const val NONE: Byte = 0
            const val ERROR: Byte = 1
            const val WARNING: Byte = 2
            const val DEBUG: Byte = 3
            const val INTERNAL: Byte = 4
        }
    }
}
