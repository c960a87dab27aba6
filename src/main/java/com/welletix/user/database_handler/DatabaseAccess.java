package com.welletix.user.database_handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * SQLite database !
 */

public class DatabaseAccess {
    /**
     * Opens the same database file as the Room database, so both see the same LanguageEntity
     * table.
     */
    private SQLiteAssetHelper openHelper;
    private SQLiteDatabase db;
    private static DatabaseAccess instance;
    Cursor c = null;

    /**
     * Private constructor to avoid object creation from outside classes.
     *
     * @param context
     */
    private DatabaseAccess(Context context) {
        this.openHelper = new DatabaseOpenHelper(context);
    }

    /**
     * Return a singleton instance of DatabaseAccess.
     *
     * @param context the Context
     * @return the instance of DatabaseAccess
     */
    public static DatabaseAccess getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseAccess(context);
        }
        return instance;
    }

    /**
     * Open the database connection.
     */
    public void open() {
        // Must be called before getWord, which otherwise dereferences a null db.
        this.db = openHelper.getWritableDatabase();
    }

    /**
     * Close the database connection.
     */
    public void close() {
        if (db != null) {
            this.db.close();
        }
    }

    /**
     * Look up the translation of an English word.
     *
     * @return the first non-empty translation, or an empty string
     */
    public String getWord(String word, String languageCode) {
        c = null;
        if (languageCode.equals("es")) {
            c = db.rawQuery("SELECT spanish FROM LanguageEntity where english = ?", new String[]{word});
        } else if (languageCode.equals("sv")) {
            c = db.rawQuery("SELECT swedish FROM LanguageEntity where english = ?", new String[]{word});
        }
        if (c == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        while (c.moveToNext()) {
            String translation = c.getString(0);
            // Skips rows whose translation is null or empty, so duplicates of the word can still
            // supply a value.
            if (translation != null && !translation.isEmpty()) {
                buffer.append(translation);
                break;
            }
        }
        // Not reached if reading the cursor throws, which would leave it open.
        c.close();

        return buffer.toString();
    }
}
