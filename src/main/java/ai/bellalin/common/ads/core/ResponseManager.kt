/*
 * Keeps two shared JSON slots, configResponse and adResponse, that any caller may set and read,
 * and reads asset files into strings.
 */
package ai.bellalin.common.ads.core

import ai.bellalin.common.utils.Logger
import android.content.Context
import android.content.res.AssetManager
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONObject

object ResponseManager {
    private val TAG = ResponseManager::class.java.simpleName
    var configResponse: JSONObject? = null
    var adResponse: JSONObject? = null

    fun getFileAsString(fileName: String, context: Context): String {
        val assetManager: AssetManager = context.assets
        val sb = StringBuilder()
        try {
            val ins: InputStream = assetManager.open(fileName)
            val inputStreamReader = InputStreamReader(ins)
            val bufferedReader = BufferedReader(inputStreamReader)
            var mLine: String?
            while (bufferedReader.readLine().also { mLine = it } != null) {
                sb.append(mLine)
            }
            inputStreamReader.close()
            bufferedReader.close()
        } catch (e: Exception) {
            // A missing asset or read error is only logged; the caller gets whatever was read
            // before it, which is an empty string if open failed.
            Logger.iLog(TAG, "Exception in getting the file  ${fileName} from assets")
        }
        return sb.toString()
    }
}
