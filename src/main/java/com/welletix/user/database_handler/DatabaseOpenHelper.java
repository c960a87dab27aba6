/*
 * Opens LanguageTranslateDB.db through SQLiteAssetHelper at version 2, the same file name and
 * version number that AppDatabase uses.
 */
package com.welletix.user.database_handler;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseOpenHelper extends SQLiteAssetHelper {
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "LanguageTranslateDB.db";
    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
