/*
 * Singleton that holds SDK-wide configuration state: root, signals and render JSON, headers and an
 * ad request status. It also has a helper that reads a bundled asset file into one string.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.common.utils.Logger
import android.content.Context
import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader

/** Class that caches the entire configuration state of the SDK **/
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
object ConfigState {
    private val TAG = ConfigState::class.java.simpleName

    /**
     * All five fields start null and nothing in this object sets them, so readers must handle
     * null.
     */
    var rootConfig: JSONObject? = null
    var signalsConfig: JSONObject? = null
    var renderConfig: JSONObject? = null
    var headers: Map<String,List<String>>? = null
    var requestStatus: BellalinAdRequestStatus? = null

    fun readAssetFile(fileName: String, context: Context): String {
        val asset = context.assets
        val sb = StringBuilder()
        try {
            val inputStream = asset.open(fileName)
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            var line: String?
            while ((bufferedReader.readLine().also { line = it }) != null) {
                sb.append(line)
            }
            inputStreamReader.close()
            bufferedReader.close()
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception in getting the file  $fileName from assets", e)
        }
        return sb.toString()
    }

}
