/*
 * Checks the SDK's storage helpers under Robolectric: the shared, reference-counted database in
 * its newer DbManager and older DbStore forms, the key-value store that empties on a cold start,
 * the two preference wrappers and the demo-environment config url. Each database test acquires the
 * shared database more than once and then closes it the same number of times. Reads are expected
 * to keep working until the last close and to answer -1 after it.
 */
package ai.bellalin

import ai.bellalin.common.core.storage.DbStore
import ai.bellalin.common.core.utils.SdkUtils
import ai.bellalin.common.utils.PreferencesDao
import ai.bellalin.core.ConfigResolver
import ai.bellalin.core.DbManager
import ai.bellalin.core.KeyValueStore
import ai.bellalin.core.SdkGlobals
import ai.bellalin.core.SharedPrefs
import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The caller's parts: a database name and the instance factory. */
    private class Db : DbManager() {
        override val dbName: String get() = "ai.bellalin_1.0.1"
        override fun newInstance(): DbManager = Db()
    }

    private class OlderDb : DbStore() {
        override fun getDBName() = "ai.bellalin_1.0.0"
        override fun createInstance(): DbStore = OlderDb()
    }

    private fun row(id: Int, name: String) = ContentValues().apply { put("id", id); put("name", name) }

    /**
     * Gives the SDK helper the Robolectric application before each test, ahead of any store being
     * created.
     */
    @Before
    fun setUp() = SdkGlobals.helper.setAppContext(app)

    @Test
    fun dbManagerKeepsRowsAndClosesAtTheLastRelease() {
        val db = Db()
        // Two acquires hold the database twice, so two closeDatabase calls are needed further down
        // before it really closes.
        val shared = db.acquireDatabase()
        assertSame(shared, db.acquireDatabase())
        db.createTable("ads", "(id INTEGER PRIMARY KEY, name TEXT)")
        assertEquals(1L, db.insertRow("ads", row(1, "a")))
        // A second row with id 1 breaks the primary key, so insertRow answers -1 instead of
        // throwing.
        assertEquals(-1L, db.insertRow("ads", row(1, "duplicate")))
        db.insertRow("ads", row(2, "b"))
        assertEquals(1, db.updateRows("ads", ContentValues().apply { put("name", "c") }, "id = ?", arrayOf("2")))
        // Ordered by id, rows 1 and 2 read back as a and the updated c.
        assertEquals(listOf("a", "c"),
            db.queryRows("ads", null, null, null, null, null, "id", null).map { it.getAsString("name") })
        assertEquals(1, db.deleteRows("ads", "id = ?", arrayOf("1")))
        assertEquals(1L, db.countRows("ads", "name = ?", arrayOf("c")))

        db.closeDatabase()
        // One acquire is still unreleased, so the table stays readable and holds only the row c
        // left after the delete.
        assertEquals(1L, db.countRows("ads"))
        db.closeDatabase()
        // Once the last acquire is released, the database is closed and counting answers -1.
        assertEquals(-1L, db.countRows("ads"))
        // Acquiring after the last close builds a new database object instead of reviving the old
        // one.
        assertNotSame(shared, db.acquireDatabase())
        shared.dropTable("ads")
        assertEquals(-1L, shared.countRows("ads"))
        // Releases the fresh acquire made in the assertNotSame check.
        db.closeDatabase()
    }

    @Test
    fun acquirersShareOneDatabaseAndReleaseItThroughWhatTheyGot() {
        val manager = Db().acquireDatabase()
        // A separate Db object gets the same database, so the sharing is not tied to one Db
        // instance.
        assertSame(manager, Db().acquireDatabase())
        manager.createTable("ads", "(id INTEGER PRIMARY KEY)")
        manager.closeDatabase()
        // 0 means the table exists but is empty; -1 comes only after the second release.
        assertEquals(0L, manager.countRows("ads"))
        manager.closeDatabase()
        assertEquals(-1L, manager.countRows("ads"))

        // The older DbStore gets the application through SdkUtils, separately from the helper set
        // in setUp.
        SdkUtils.sApplicationContext = app
        val store = OlderDb().getInstance()
        assertSame(store, OlderDb().getInstance())
        store.createTableIfNotExists("events", "(id INTEGER PRIMARY KEY)")
        store.close()
        assertEquals(0L, store.getCount("events"))
        store.close()
        assertEquals(-1L, store.getCount("events"))
    }

    @Test
    fun olderDbStoreKeepsRowsAndClosesAtTheLastRelease() {
        SdkUtils.sApplicationContext = app
        val db = OlderDb()
        val shared = db.getInstance()
        assertSame(shared, db.getInstance())
        db.createTableIfNotExists("events", "(id INTEGER PRIMARY KEY, name TEXT)")
        assertEquals(1L, db.insert("events", row(1, "a")))
        assertEquals(-1L, db.insert("events", row(1, "duplicate")))
        assertEquals(1, db.update("events", ContentValues().apply { put("name", "b") }, "id = ?", arrayOf("1")))
        assertEquals("b", db.getRows("events", null, null, null, null, null, null, null).single().getAsString("name"))
        assertEquals(1, db.delete("events", "id = ?", arrayOf("1")))
        assertEquals(0L, db.getCount("events"))
        db.close()
        // One getInstance is still unreleased, so the database is open; the table can be dropped,
        // and the count then answers -1 for a missing table.
        db.dropTable("events")
        assertEquals(-1L, db.getCount("events"))
        db.close()
        // After the final close, a table that never existed also counts -1, the same answer a
        // closed database gives.
        assertEquals(-1L, db.getCount("missing"))
    }

    @Test
    fun keyValueStoreClearsOnAColdStart() {
        val store = KeyValueStore.getInstance(app, "kv")
        store.putValue("count", 3)
        assertEquals(3, KeyValueStore.getInstance(app, "kv").getValue("count", 0))
        // Deleting this marker file in the no-backup folder makes the next getInstance act as a
        // cold start and drop the stored values.
        File(SdkGlobals.helper.getNoBackupFile(app), "kv_coldStart").delete()
        assertFalse("count" in KeyValueStore.getInstance(app, "kv"))
    }

    @Test
    fun sharedPrefsAndPreferencesDaoShareOneTimestampKey() {
        val prefs = SharedPrefs(app, "prefs")
        assertNull(prefs.getBoolean("flag"))
        prefs.put("flag", false)
        assertEquals(false, prefs.getBoolean("flag"))
        // getFlag answers true on its first call and false on the next, even though the stored
        // boolean is false.
        assertTrue(prefs.getFlag("flag"))
        assertFalse(prefs.getFlag("flag"))
        prefs.putWithTimestamp("name", "value")
        assertEquals("value", prefs.getString("name"))
        assertTrue(prefs.getLastTimestamp() > 0)
        prefs.clear()
        assertFalse(prefs.contains("name"))

        val dao = PreferencesDao(app, "dao")
        dao.updateKeyAndTimeStamp("name", "value")
        assertTrue(dao.getLastTimeStamp() > 0)
        // Writing last_ts directly sets what getLastTimeStamp returns, so the timestamp is kept
        // under that plain key.
        dao.updateKey("last_ts", 5L)
        assertEquals(5L, dao.getLastTimeStamp())
        assertNull(dao.getKeyAsBoolean("missing"))
        assertTrue(dao.removeKey("name"))
        assertFalse(dao.hasKey("name"))
    }

    @Test
    fun demoEnvironmentGoesIntoTheConfigUrl() {
        // With no demo environment stored, the given url comes back unchanged.
        assertEquals("https://wc.bellalin.ai/configs", ConfigResolver.resolveConfigUrl("https://wc.bellalin.ai/configs"))
        ConfigResolver.demoPrefs!!.putValue("demo_env", "qa")
        ConfigResolver.demoPrefs!!.putValue("app_package_name", "com.example.demo")
        // With demo_env set to qa and a null argument, qa is added as a host label: wc.bellalin.ai
        // becomes wc.qa.bellalin.ai.
        assertEquals("https://wc.qa.bellalin.ai/configs", ConfigResolver.resolveConfigUrl(null))
        assertEquals("com.example.demo", ConfigResolver.getAppPackageName())
    }
}
