/*
 * Keeps one process-wide Room database over the LanguageEntity table. getAppDatabase creates it on
 * first use and reuses it until destroyInstance clears the static reference. Opening a version-1
 * file runs MIGRATION_1_2, which adds the nullable swedish column. Queries are allowed on the main
 * thread.
 */
package com.welletix.user.database_handler;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {LanguageEntity.class}, version = 2)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "LanguageTranslateDB.db";
    private static AppDatabase INSTANCE;
    // Needed for files still at version 1: without a migration from 1 to 2, Room cannot open them
    // at version 2.
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                String addSwedishColumn = "ALTER TABLE 'LanguageEntity' ADD COLUMN 'swedish' TEXT DEFAULT null";
                database.execSQL(addSwedishColumn);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    };
    public static AppDatabase getAppDatabase(Context context) {
        Log.d("AppDatabase Instance ", "called");
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context, AppDatabase.class,
                            DATABASE_NAME).addMigrations(MIGRATION_1_2).allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }
    public static void destroyInstance() {
        Log.d("Destroy Instance", "called");
        // The next getAppDatabase call builds a new instance.
        INSTANCE = null;
    }
    abstract DAOLanguage languageDAO();
}
