/*
 * Builds one ad request as a tree of nested objects (device, ext, app, user, regs, imp) whose
 * fields are read at construction from global SDK state, user data and the passed configs.
 * Property initializers run in declaration order, so the object is a snapshot: later changes to
 * that state are not seen unless a new AdRequest is made. toJson hands the whole instance to a
 * JsonConverter from buildSchema, which adds custom list and map adapters for named fields of
 * Extension.Sdk. Each instance gets its own random request id and timestamp.
 */
package ai.bellalin.common.core.protocol

import ai.bellalin.ads.AdSize
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.core.signals.DisplayInfo
import ai.bellalin.common.core.signals.GeoInfo
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.AdvertisingIdHelper
import ai.bellalin.core.AppInfo
import ai.bellalin.core.CarrierInfo
import ai.bellalin.core.DeviceInfo
import ai.bellalin.core.FieldKey
import ai.bellalin.core.IdMapBuilder
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ListAdapter
import ai.bellalin.core.MapAdapter
import ai.bellalin.core.SdkGlobals
import ai.bellalin.core.StoredValueHolder
import ai.bellalin.core.UserDataStore
import org.json.JSONObject
import java.util.UUID

@KeepFieldsAndConstructors
class AdRequest(
  val adUnitId: String,
  val adSize: AdSize?,
  extras: JSONObject? = null,
  sdkVersion: String,
  signalsConfig: SignalsConfig,
  rootConfig: RootConfig,
  mediationconfigts: Long? = null,
  tpnSdks: JSONObject? = null,
  testSuite: TestSuiteReq? = null,
  omidEnabled: Boolean = false
) {

  companion object {
    private const val HB_SIGNALS = "hbSignals"
    private const val HB_META = "hbSdkMeta"

    const val API_OMID = 7

    /**
     * Returns a fresh converter on each call, with map adapters keyed to hbSignals and hbSdkMeta
     * and a list adapter keyed to apis; each adapter gets a factory whose create returns a new
     * empty collection.
     */
    fun buildSchema(): JsonConverter<AdRequest> {
      return JsonConverter<AdRequest>()
        .registerAdapter(FieldKey(HB_SIGNALS, Extension.Sdk::class.java), MapAdapter(SignalsMapFactory(), String::class.java))
        .registerAdapter(FieldKey(HB_META, Extension.Sdk::class.java), MapAdapter(SdkMetaMapFactory(), String::class.java))
        .registerAdapter(FieldKey("apis", Extension.Sdk::class.java), ListAdapter(ApisListFactory(), Int::class.java))
    }


  }

  //region ---- Application Objects ----
  @KeepFieldsAndConstructors
  class App {

    var bundle: String? = AppInfo.packageName //nullable
    var name: String? = AppInfo.appLabel // nullable
    var ver: String? = AppInfo.versionName// nullable
  }
  //endregion

  //region ---- User Objects ----
  @KeepFieldsAndConstructors
  class User {
    var gender: Int? = UserDataStore.gender //nullable
    /**
     * Falls back to an empty object when the store builds no request info, so ext is never null.
     */
    var ext: JSONObject = UserDataStore.buildRequestInfo() ?: JSONObject()
  }
  //endregion

  //region ---- Device Objects ----
  @KeepFieldsAndConstructors
  class Device(signalsConfig: SignalsConfig) {
    var geo: Geo = Geo(signalsConfig)
    var lmt: Int = AdvertisingIdHelper.getLimitAdTrackingFlag()
    var screendensity: Float = DeviceInfo.density
    var localization: String? = DeviceInfo.locale?.toString() //nullable
    var orientation: Int = DisplayInfo.orientation
    var connectiontype: Int = DeviceInfo.connectionType
    var ua: String = SdkGlobals.helper.getUserAgent()


    /**
     * Fills coordinates only when the location signal is enabled: a GeoInfo fix gives type 1,
     * otherwise a location from UserDataStore gives type 3; with neither, or with the signal off,
     * all five fields stay null.
     */
    @KeepFieldsAndConstructors
    class Geo(signalsConfig: SignalsConfig) {
      var lat: Double? = null //nullable
      var lon: Double? = null //nullable
      var accuracy: Double? = null //nullable
      var type: Int? = null //nullable
      var lastfix: Long? = null //nullable

      init {
        val locationInfo = GeoInfo.sLocation
        if (signalsConfig.location) {
          when {
            locationInfo != null -> {
              this.lat = locationInfo.latitude
              this.lon = locationInfo.longitude
              this.accuracy = locationInfo.accuracy.toDouble()
              this.lastfix = locationInfo.time
              this.type = 1
            }

            else -> UserDataStore.location?.let {
              this.lat = it.latitude
              this.lon = it.longitude
              this.accuracy = it.accuracy.toDouble()
              this.lastfix = it.time
              this.type = 3

            }
          }
        }

      }
    }

    public var make: String = DeviceInfo.manufacturer
    public var hwv: String = DeviceInfo.hardware
    public var model: String = DeviceInfo.model
    public var osv: String = DeviceInfo.osVersion

    public var devicetype: Int = 4 // fixed device type

    //cell usage
    var carrier: String? = null
    var mccmnc: String? = null

    //initialize this fields based on the context
    init {
      // Carrier fields are set only when an app context exists and the cell signal is enabled;
      // otherwise both stay null.
      SdkGlobals.helper.getAppContext()?.let {
        if (signalsConfig.cell) {
          this.mccmnc = CarrierInfo.getCarrierMccMnc(it)
          this.carrier = CarrierInfo.getCarrierName(it)
        }
      }

    }


  }
  //endregion

  //Extension object
  @KeepFieldsAndConstructors
  class Extension(
    placementId: String,
    sdkVersion: String,
    rootConfig: RootConfig,
    mediationconfigts: Long?,
    tpnsdks: JSONObject?,
    ts: TestSuiteReq? = null,
    omidEnabled: Boolean = false
  ) {

    public var tpnsdks: JSONObject? = tpnsdks
    public var sdk: Sdk = Sdk(placementId, sdkVersion, mediationconfigts, rootConfig, omidEnabled)
    public var ppmver: String? = UserDataStore.ppmVersion //nullable
    public var testSuite: TestSuiteReq? = ts

    /**
     * Values are taken at construction: idmap is built from rootConfig.ids, rid is a new random
     * UUID and ts is the current time in epoch milliseconds, so each request gets its own rid even
     * for the same ad unit.
     */
    @KeepFieldsAndConstructors
    class Sdk(
      adUnitId: String,
      ver: String,
      mediationconfigts: Long?,
      rootConfig: RootConfig,
      omidEnabled: Boolean
    ) {
      public var adUnitId: String = adUnitId
      public var ver: String = ver
      public var mediationconfigts: Long? = mediationconfigts
      public var appsecure: Int = AppInfo.cleartextStateCode
      public var idmap: String = IdMapBuilder(rootConfig.ids).build()
      public var sid: String? = StoredValueHolder.storedValue //nullable
      public var rid: String = UUID.randomUUID().toString()
      public var ts: Long = System.currentTimeMillis()
      public var apis: MutableList<Int> = mutableListOf()

      /**
       * apis stays empty unless OMID is enabled, in which case it holds only API_OMID.
       */
      init {
        if (omidEnabled) {
          apis.add(API_OMID)
        }
      }

    }
  }

  @KeepFieldsAndConstructors
  class Imp(h: Int, w: Int, ext: JSONObject? = null) {
    public var h: Int = h
    public var w: Int = w
    public var ext: JSONObject? = ext
  }

  @KeepFieldsAndConstructors
  class TestSuiteReq(liId: String? = null) {
    public var liId: String? = liId
  }


  //region ---- AdRequest ----
  var device: Device = Device(signalsConfig)
  /**
   * Passes adUnitId as the placement id, which Sdk stores as its adUnitId.
   */
  var ext: Extension =
    Extension(adUnitId, sdkVersion, rootConfig, mediationconfigts, tpnSdks, testSuite, omidEnabled)
  var app: App = App()
  var user: User = User()
  /**
   * An empty object replaces a null GDPR result, so regs is non-null in practice despite its type.
   */
  var regs: JSONObject? = UserDataStore.resolveGdprInfo() ?: JSONObject()
  /**
   * Uses the ad size when one is given, else the display's dimensions; for example an AdSize of
   * width 320 and height 50 gives h = 50 and w = 320, with extras as ext in both cases.
   */
  var imp: Imp =
    adSize?.let { Imp(it.height, it.width, extras) } ?: DisplayInfo.getDisplayProperties().let {
      Imp(it.height, it.width, extras)
    }
  //endregion

  fun toJson(): JSONObject? {
    // Builds a new schema each time and serializes this instance through it; the result may be
    // null, as the return type allows.
    return buildSchema().toJson(this, AdRequest::class.java)
  }


}
