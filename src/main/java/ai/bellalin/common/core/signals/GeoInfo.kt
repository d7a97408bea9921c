/*
 * Gathers a device location for other code to read from sLocation, and acts as its own
 * LocationListener for one-shot fix requests. start first checks that a location permission is
 * granted and location is switched on. It then fills sLocation from cached last-known fixes,
 * trying fine, high-power criteria before coarse, medium-power ones, and finally requests a fresh
 * fix. On API 30 and up that fix arrives through a single-thread executor, and below 30 through a
 * dedicated HandlerThread; either way onLocationChanged overwrites sLocation with it. stop cancels
 * a pending API 30 request and unregisters the listener.
 */
package ai.bellalin.common.core.signals

import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.utils.Logger
import ai.bellalin.common.utils.PermissionUtils
import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.HandlerThread
import android.provider.Settings
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.function.Consumer

object GeoInfo : LocationListener {

    private val TAG = GeoInfo::class.java.simpleName

    /**
     * Obtained only once, in init, from the context SdkUtils holds at first access. If no context
     * exists then, it stays null and most methods here skip their work or return null.
     */
    private var sLocationManager: LocationManager? = null
    /**
     * Last location obtained. It is written by start and by onLocationChanged, the latter possibly
     * on the executor or handler thread, and callers outside the object can only read it.
     */
    var sLocation: Location? = null
        private set
    /**
     * Replaced on each API 30+ fix request so that stop can cancel the pending getCurrentLocation
     * call.
     */
    private var sCancellationSignal: CancellationSignal? = null
    /**
     * The handler thread and the executor are each created on first need and reused by later fix
     * requests.
     */
    private var sHandlerThread: HandlerThread? = null
    private var sExecutor: Executor? = null

    init {
        val applicationContext = SdkUtils.sApplicationContext
        if (applicationContext != null) {
            sLocationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        }
    }

    /**
     * Returns true when either fine or coarse location is granted, checking fine first. A missing
     * context, or an exception while checking, counts as not granted.
     */
    private fun hasLocationPermission(): Boolean {
        val applicationContext = SdkUtils.sApplicationContext
        if (applicationContext != null) {
            var hasPermission: Boolean
            try {
                //Check if we have the required permission
                hasPermission = PermissionUtils.hasPermission(
                    applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)

                if (!hasPermission) {
                    hasPermission = PermissionUtils.hasPermission(
                        applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION)

                    if (!hasPermission) {
                        return false
                    }
                }
            } catch (ex: Exception) {
                Logger.iLog(TAG,
                    "SDK encountered unexpected error checking " + "location permission; will assume it is not granted")
                return false
            }
            return true
        }
        return false
    }

    /**
     * Decides whether location is switched on. API 28+ asks LocationManager.isLocationEnabled, and
     * API 19 to 27 reads the LOCATION_MODE secure setting, where a missing setting counts as off.
     * Older levels need the GPS or network provider enabled, depending on which permission is
     * held.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun isLocationCollectionAllowedOnDevice(): Boolean {

        val applicationContext = SdkUtils.sApplicationContext
        if (applicationContext != null) {

            // Android version 9 and above the below can be used
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // A null manager counts as disabled.
                sLocationManager != null && sLocationManager?.isLocationEnabled ?: false
            } else {
                //Android version 4.4 and above can use the below method
                if (PermissionUtils.isApiLevelAtLeast(Build.VERSION_CODES.KITKAT)) {
                    val locationMode = try {
                        Settings.Secure.getInt(applicationContext.contentResolver,
                            Settings.Secure.LOCATION_MODE)
                    } catch (e: Settings.SettingNotFoundException) {
                        Settings.Secure.LOCATION_MODE_OFF
                    }
                    locationMode != Settings.Secure.LOCATION_MODE_OFF
                } else {
                    //For anything below 4.4
                    if (sLocationManager != null) {
                        // Only one provider is checked: GPS when fine permission is held,
                        // otherwise network when coarse permission is held.
                        var networkLocationEnabled = false
                        var gpsLocationEnabled = false
                        var hasPermission = false
                        try {
                            hasPermission = PermissionUtils.hasPermission(applicationContext,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                            if (hasPermission) {
                                gpsLocationEnabled = sLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            } else {
                                hasPermission = PermissionUtils.hasPermission(applicationContext,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                                if (hasPermission) {
                                    networkLocationEnabled = sLocationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                                }
                            }
                        } catch (ex: Exception) {
                            gpsLocationEnabled = false
                            networkLocationEnabled = false
                        }
                        networkLocationEnabled || gpsLocationEnabled
                    } else {
                        false
                    }
                }
            }
        }
        return false
    }


    /**
     * Requests one fresh fix from the best enabled provider that matches medium bearing accuracy,
     * medium power and no cost. The result is not returned; it is delivered later to
     * onLocationChanged.
     */
    @SuppressLint("MissingPermission")
    private fun getLocationFix() {
        if (sLocationManager != null) {
            // Create a criteria object to retrieve provider
            val criteria = Criteria()
            criteria.bearingAccuracy = Criteria.ACCURACY_MEDIUM
            criteria.powerRequirement = Criteria.POWER_MEDIUM
            criteria.isCostAllowed = false

            // Get the name of the best available provider
            val provider = sLocationManager?.getBestProvider(criteria, true)
            if (provider != null) {
                Logger.iLog(TAG, "Trying to get location fix. Provider being used:$provider")
                val applicationContext = SdkUtils.sApplicationContext
                if (applicationContext != null) {
                    if (PermissionUtils.isApiLevelAtLeast(Build.VERSION_CODES.R)) {
                        try {
                            // A new signal replaces any earlier one, so stop can only cancel the
                            // most recent API 30+ request.
                            sCancellationSignal = CancellationSignal()
                            if (sExecutor == null) {
                                sExecutor = Executors.newSingleThreadExecutor()
                            }
                            sCancellationSignal?.let {
                                sLocationManager?.getCurrentLocation(
                                    provider, it, sExecutor!!, Consumer { location ->
                                        if (location != null) {
                                            onLocationChanged(location)
                                        }
                                    })
                            }
                        } catch (_: Exception) {
                        }
                    } else {
                        try {
                            // The thread's looper delivers the single-update callback away from
                            // the caller's thread.
                            if (sHandlerThread == null) {
                                sHandlerThread = HandlerThread("Ltrhead")
                                // Start the new handler thread
                                sHandlerThread?.start()
                            }
                            // Register for location updates and exit after receiving first update.
                            // If the device user denied permission for location, exception should
                            // be thrown.
                            sLocationManager?.requestSingleUpdate(provider, this, sHandlerThread?.looper)
                        } catch (_: Exception) {
                        }
                    }
                }
            } else {
                Logger.iLog(TAG, "No enabled providers found matching the supplied criteria")
                Logger.iLog(TAG, "Skipping the location fix")
            }
        }
    }

    /**
     * Returns the last known location of the best enabled provider for the given accuracy and
     * power criteria. When that provider has none, or the lookup throws, it falls back to scanning
     * all enabled providers.
     */
    @SuppressLint("MissingPermission")
    private fun getLocationFromLocationManager(accuracyCriteria: Int, powerCriteria: Int): Location? {
        var location: Location? = null
        // Create a criteria object to retrieve provider
        val criteria = Criteria()
        criteria.accuracy = accuracyCriteria
        criteria.powerRequirement = powerCriteria
        criteria.isCostAllowed = false

        if (sLocationManager != null) {
            // Get the name of the best available provider
            val provider = sLocationManager?.getBestProvider(criteria, true)
            // If no enabled provider matches the criteria, no fallback scan is made and null is
            // returned.
            if (provider != null) {
                try {
                    location = sLocationManager?.getLastKnownLocation(provider)
                } catch (e: Exception) {
                }
                if (location == null) {
                    location = getLastKnownLocationFromProviders()
                }
            }
        }
        @Suppress("KotlinConstantConditions")
        Logger.iLog(TAG, "Location info provided by Location manager:" + (location != null))
        return location
    }

    /*
     * NOTE: This method requires that ACCESS_FINE_LOCATION and/or
     * ACCESS_COARSE_LOCATION permissions have been granted.
     */
    @SuppressLint("MissingPermission")
    private fun getLastKnownLocationFromProviders(): Location? {
        var bestLastKnownLocation: Location? = null
        if (sLocationManager != null) {
            val providers = sLocationManager?.getProviders(true)
            var isProviderEnabled: Boolean
            var locationFromProvider: Location? = null

            // Return the last known location of the first enabled provider that has one
            if (providers != null && providers.isNotEmpty()) {
                // Providers are taken in the order getProviders returns them, and any provider
                // whose enabled check throws is skipped.
                for (provider in providers) {
                    try {
                        isProviderEnabled = sLocationManager!!.isProviderEnabled(provider)
                    } catch (e: Exception) {
                        continue
                    }
                    if (isProviderEnabled) {
                        try {
                            locationFromProvider = sLocationManager!!.getLastKnownLocation(provider)
                        } catch (ex: SecurityException) {
                        } catch (e: Exception) {
                            continue
                        }
                        if (locationFromProvider != null) {
                            return locationFromProvider
                        }
                    }
                }
            }
        }
        return bestLastKnownLocation
    }

    /**
     * Needs the application context in SdkUtils. With no permission, or with location switched
     * off, nothing runs and sLocation keeps its earlier value. Otherwise the cached value is set
     * immediately, and the requested fresh fix only replaces it later, when it arrives.
     */
    fun start() {
        try {
            val applicationContext = SdkUtils.sApplicationContext
            if (applicationContext != null) {
                // Before reading the location check that:
                // 1. location mode is enabled
                // 2. location access has been granted
                if (hasLocationPermission() && isLocationCollectionAllowedOnDevice()) {
                    // First, get the GPS location
                    sLocation = getLocationFromLocationManager(Criteria.ACCURACY_FINE, Criteria.POWER_HIGH)

                    if (sLocation == null) {
                        // Then, if there is still no location available, get the network location information
                        sLocation = getLocationFromLocationManager(Criteria.ACCURACY_COARSE, Criteria.POWER_MEDIUM)
                    }
                    // Now force getting location if api says its available
                    getLocationFix()
                }
            }
        } catch (e: Exception) {
            Logger.iLog(TAG, "SDK encountered unexpected error in initializing location collection; " + e.message)
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // Cancellation applies only on API 30+, where getCurrentLocation was used; below that
        // level, the removeUpdates call that follows unregisters the pending single update.
        if (PermissionUtils.isApiLevelAtLeast(Build.VERSION_CODES.R)) {
            sCancellationSignal?.let {
                if (!it.isCanceled) {
                    it.cancel()
                }
            }
            sCancellationSignal = null
        }
        // Before trying to remove updates check that access has been granted
        if (hasLocationPermission() && sLocationManager != null) {
            sLocationManager?.removeUpdates(this)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onLocationChanged(location: Location) {
        try {
            // Logs the time, coordinates and accuracy of each fix received.
            Logger.iLog(TAG, "location changed. ts: ${location.time} lat: ${location.latitude} lon: ${location.longitude} accu: ${location.accuracy}")
            // Update location
            GeoInfo.sLocation = location
            // Stop listening to the location provider when the location has been acquired
            if (hasLocationPermission() && sLocationManager != null) {
                sLocationManager?.removeUpdates(this)
            }
        } catch (_: Exception) {

        }

    }

    /**
     * Status changes are ignored; only onLocationChanged acts on callbacks.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

}
