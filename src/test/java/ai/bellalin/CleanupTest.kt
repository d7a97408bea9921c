/*
 * Checks the cleanup paths: two cleaners that remove named SDK preference entries and versioned
 * SDK databases, and the SdkUtils helpers for the cache directory, the stored SDK version and the
 * user agent. prepare() writes a root entry into the config store preferences and creates four
 * databases. Both cleaners must clear that entry and leave exactly ai.bellalin_1.0.db and
 * publisher.db.
 */
package ai.bellalin

import ai.bellalin.common.FileManager
import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.core.DatabaseCleaner
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CleanupTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The cleaners are given only "config_store"; the assertions expect them to reach this full
     * preferences name.
     */
    private val prefsName = "ai.bellalin.KeyValueStore.config_store"

    private fun prepare() {
        // commit() writes synchronously, so the entry exists before the cleaner runs.
        app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("root", "{}").commit()
        listOf("ai.bellalin_1.0.1.db", "ai.wrap_2.0.0.db", "ai.bellalin_1.0.db", "publisher.db").forEach {
            app.openOrCreateDatabase(it, Context.MODE_PRIVATE, null).close()
        }
    }

    /**
     * Only .db names are compared, sorted, so other files in the databases directory, such as
     * journals, do not affect the check.
     */
    private fun databases() = app.databaseList().filter { it.endsWith(".db") }.sorted()

    @Test
    fun sdkPrefsAndDatabasesGoAndOthersStay() {
        prepare()
        // ai.bellalin_1.0.1.db and ai.wrap_2.0.0.db must go, while ai.bellalin_1.0.db and
        // publisher.db stay; so the match depends on more than the ai. prefix.
        assertFalse(DatabaseCleaner.clearPrefsAndCheckLeftovers(app, listOf("config_store")))
        assertFalse(app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).contains("root"))
        assertEquals(listOf("ai.bellalin_1.0.db", "publisher.db"), databases())

        // Run again so the second cleaner starts from the same state as the first.
        prepare()
        assertFalse(FileManager.clearPrefsAndDB(app, arrayListOf("config_store")))
        assertFalse(app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).contains("root"))
        assertEquals(listOf("ai.bellalin_1.0.db", "publisher.db"), databases())
    }

    @Test
    fun cacheDirectoryVersionAndUserAgent() {
        SdkUtils.sApplicationContext = app
        val cache = SdkUtils.getCacheDirectory(app)
        assertEquals(File(app.filesDir, "bellalin_cached_content"), cache)
        File(cache, "unit/nested").mkdirs()
        File(cache, "unit/nested/ad.html").writeText("ad")
        File(cache, "other").mkdirs()
        // Clearing by the name "unit" must remove that subtree, nested file included, and leave
        // the sibling "other".
        SdkUtils.clearCacheDirectory(cache, "unit")
        assertFalse(File(cache, "unit").exists())
        assertTrue(File(cache, "other").exists())
        // A blank name must clear the whole cache directory, including the directory itself.
        SdkUtils.clearCacheDirectory(cache, " ")
        assertFalse(cache.exists())
        File(cache, "x").mkdirs()
        DatabaseCleaner.deleteDirectory(cache)
        assertFalse(cache.exists())

        // No version is stored at first; clearSdkInfoPref must remove the stored one again.
        assertNull(SdkUtils.getStoredSdkVersion(app))
        SdkUtils.updateStoredSdkVersion(app, "1.0.1")
        assertEquals("1.0.1", SdkUtils.getStoredSdkVersion(app))
        SdkUtils.clearSdkInfoPref(app)
        assertNull(SdkUtils.getStoredSdkVersion(app))

        assertTrue(SdkUtils.getUserAgent().isNotEmpty())
    }
}
