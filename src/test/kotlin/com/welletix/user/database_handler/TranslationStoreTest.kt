/*
 * Checks the translation store in a Robolectric application: words are read through
 * DatabaseAccess, rows are written and read through DBLanguageSync on AppDatabase, and a version-1
 * database file is upgraded. The shared AppDatabase instance is reset before each test. The
 * upgrade test writes its old-schema file before its first getAppDatabase call.
 */
package com.welletix.user.database_handler

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TranslationStoreTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before every test. The version-one test depends on no instance being open when it
        // writes its own file under the database's name.
        AppDatabase.destroyInstance()
    }

    @Test
    fun wordsAreStoredUpdatedAndLookedUp() {
        val access = DatabaseAccess.getInstance(context)
        access.open()
        // copied from the asset on first open
        assertEquals("Hem", access.getWord("Home", "sv"))

        val db = AppDatabase.getAppDatabase(context)
        DBLanguageSync.insertData(db, LanguageEntity("Hello", "Hola", null))
        val hello = DBLanguageSync.fetchDataAt(db, "Hello")
        hello.swedish = "Hej"
        DBLanguageSync.updateData(db, hello)
        // The count includes the inserted Hello row; the other rows come from the asset copy.
        assertEquals(4, DBLanguageSync.fetchData(db).size)
        assertEquals("Hej", DBLanguageSync.fetchDataAt(db, "Hello").swedish)
        assertNull(DBLanguageSync.fetchDataAt(db, "Goodbye"))

        // getWord picks the column by language code. A code with no column, here "it", gives an
        // empty string rather than null.
        assertEquals("Hola", access.getWord("Hello", "es"))
        assertEquals("Hej", access.getWord("Hello", "sv"))
        assertEquals("", access.getWord("Hello", "it"))
        access.close()
    }

    @Test
    fun versionOneDatabaseGainsTheSwedishColumn() {
        // The file is created under the same name AppDatabase opens, with the old table and no
        // swedish column, so the next open has to upgrade it.
        val file = context.getDatabasePath("LanguageTranslateDB.db")
        file.parentFile!!.mkdirs()
        val old = SQLiteDatabase.openOrCreateDatabase(file, null)
        old.execSQL("CREATE TABLE `LanguageEntity` (`row_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `english` TEXT, `spanish` TEXT)")
        old.execSQL("INSERT INTO LanguageEntity (english, spanish) VALUES ('Yes', 'Sí')")
        // Version 1 is what makes the next open treat this file as the old schema.
        old.version = 1
        old.close()

        val db = AppDatabase.getAppDatabase(context)
        val yes = DBLanguageSync.fetchDataAt(db, "Yes")
        assertEquals("Sí", yes.spanish)
        // The existing row keeps its spanish value across the upgrade, and the added swedish
        // column starts as null.
        assertNull(yes.swedish)
        yes.swedish = "Ja"
        DBLanguageSync.updateData(db, yes)
        assertEquals("Ja", DBLanguageSync.fetchData(db)[0].swedish)
    }
}
