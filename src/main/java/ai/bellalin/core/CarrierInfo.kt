/*
 * Reads the current network operator's code and name from TelephonyManager. It returns null when
 * the service is missing or a read fails, and it logs failures instead of throwing them.
 */
package ai.bellalin.core

import ai.bellalin.common.utils.Logger
import android.content.Context
import android.telephony.TelephonyManager

internal object CarrierInfo {
    private val TAG = CarrierInfo::class.java.simpleName

    fun getCarrierMccMnc(context: Context): String? {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                ?: return null
        try {
            val mccMnc = telephonyManager.networkOperator
            // The first three characters are the MCC and the rest the MNC. Parsing to Int drops
            // leading zeros, so "310026" becomes "310-26". A string shorter than three characters,
            // or with nothing after them, lands in a catch and yields null.
            val mcc = mccMnc.substring(0, 3).toInt()
            val mnc = mccMnc.substring(3).toInt()
            return "$mcc-$mnc"
        } catch (e: IndexOutOfBoundsException) {
            Logger.iLog(TAG, "Error while collecting cell info.", e)
        } catch (e: NumberFormatException) {
            Logger.iLog(TAG, "Error while collecting cell info.", e)
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occurred while getting MCC MNC", e)
        }
        return null
    }

    fun getCarrierName(context: Context): String? {
        try {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                    ?: return null
            return telephonyManager.networkOperatorName
        } catch (ex: Exception) {
            Logger.iLog(TAG, "Exception occurred while getting carrierInfo", ex)
        }
        return null
    }
}
