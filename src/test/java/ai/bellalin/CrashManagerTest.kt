/*
 * Checks CrashManager's post with retries and its retry-count header. postToServer(2, 100L) must
 * return a NETWORK_IO_ERROR response and take at least 200 ms, which matches two waits of 100 ms.
 * A second manager must take the same time.
 */
package ai.bellalin

import ai.bellalin.common.core.crash.CrashManager
import ai.bellalin.common.core.networks.NetworkError
import ai.bellalin.common.core.utils.SdkUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashManagerTest {

    @Test
    fun postRunsItsRetriesAndReportsFailure() {
        SdkUtils.sApplicationContext = RuntimeEnvironment.getApplication()
        val start = System.currentTimeMillis()
        val response = runBlocking { CrashManager().postToServer(2, 100L) }
        assertTrue(response.isError)
        assertEquals(NetworkError.ErrorCodes.NETWORK_IO_ERROR, response.mError!!.mErrorCode)
        // 200 is 2 times 100L; the elapsed time is the only evidence that the retries ran.
        assertTrue(System.currentTimeMillis() - start >= 200)
        // A later post runs its own retries too.
        val again = System.currentTimeMillis()
        assertTrue(runBlocking { CrashManager().postToServer(2, 100L) }.isError)
        assertTrue(System.currentTimeMillis() - again >= 200)
    }

    @Test
    fun retryHeaderCountsTheAttemptsLeft() {
        // The header value is the total minus the attempt: 3 and 1 give "2". With 3 and 3 no
        // attempts are left, and null is returned instead of a map.
        assertEquals(mapOf("X-im-retry-count" to "2"), CrashManager().getRequestHeaders(3, 1))
        assertNull(CrashManager().getRequestHeaders(3, 3))
    }
}
