package ai.bellalin

import ai.bellalin.sdk.BellalinSdkInitializationListener
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper

/** Idles the main looper until [done] holds, for at most [seconds]. */
fun idleUntil(seconds: Long = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** Records each onComplete call and whether it ran on the main thread. */
class RecordingListener : BellalinSdkInitializationListener {
    val results: MutableList<Error?> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var onMainThread = false

    override fun onComplete(error: Error?) {
        onMainThread = android.os.Looper.myLooper() == android.os.Looper.getMainLooper()
        results.add(error)
    }

    /** Waits for the next result after [count] earlier ones. */
    fun await(count: Int = 0, seconds: Long = 30): Error? {
        idleUntil(seconds) { results.size > count }
        return results[count]
    }
}

/** Starts the SDK against [server] and returns the error it answered with. */
fun startSdk(context: android.content.Context, server: ai.bellalin.stubs.ConfigServer, appId: String = "app-1"): Error? {
    ai.bellalin.common.configs.RootConfig.setMockUrl(server.url)
    val listener = RecordingListener()
    ai.bellalin.sdk.BellalinSdk.initialize(ai.bellalin.sdk.BellalinSdkConfiguration.Builder(context, appId).build(), listener)
    return listener.await()
}

/** Runs [block] off the main thread while the main looper idles, and returns its result. */
fun <T> awaitSuspend(block: suspend () -> T): T {
    var result: Result<T>? = null
    kotlin.concurrent.thread { result = runCatching { kotlinx.coroutines.runBlocking { block() } } }
    idleUntil { result != null }
    return result!!.getOrThrow()
}
