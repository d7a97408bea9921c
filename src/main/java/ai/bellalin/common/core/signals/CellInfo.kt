/*
 * Reads the current network operator from TelephonyManager, either as an MCC-MNC pair or as the
 * operator's display name; both methods return null when the service or its data is unavailable.
 */
package ai.bellalin.common.core.signals

import ai.bellalin.common.utils.Logger
import android.content.Context
import android.telephony.TelephonyManager

object CellInfo {

    private val TAG = CellInfo::class.java.simpleName

    fun getNetworkMccMnc(context: Context): String? {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        if (telephonyManager != null) {
            try {
                val mcc: Int
                val mnc: Int
                val networkOperator = telephonyManager.networkOperator
                // The operator string is split after three characters and each part is parsed as
                // an int, so "310410" gives "310-410" and leading zeros drop ("23401" gives
                // "234-1"). A short or non-numeric string lands in the catches and yields null.
                mcc = networkOperator.substring(0, 3).toInt()
                mnc = networkOperator.substring(3).toInt()
                return "$mcc-$mnc"
            } catch (ignored: IndexOutOfBoundsException) {
            } catch (ignored: NumberFormatException) {
            } catch (e: Exception) {
            }
        }
        return null
    }

    fun getCarrierInfo(context: Context): String? {
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            return telephonyManager?.networkOperatorName

        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception occurred while getting carrierInfo")
        }
        return null
    }

}
