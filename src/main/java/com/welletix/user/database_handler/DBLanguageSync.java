/*
 * Static shortcuts that get the database's language DAO on each call and pass through insert,
 * update, full fetch and lookup by English word. Each logs either the call or, for fetchData, the
 * number of rows returned.
 */
package com.welletix.user.database_handler;

import android.util.Log;

import java.util.List;

public class DBLanguageSync {
    public static void insertData(AppDatabase db,LanguageEntity languageEntity){
        Log.d("Inserting method", "called");
        db.languageDAO().insert(languageEntity);
    }

    public static void updateData(AppDatabase db,LanguageEntity languageEntity){
        db.languageDAO().update(languageEntity);
    }

    public static List<LanguageEntity> fetchData(AppDatabase db){

        List<LanguageEntity>  languageEntities = db.languageDAO().fetchAllData();
        Log.d("DatabaseData", "Rows Count: " + languageEntities.size() );
        return languageEntities;

    }

    public static LanguageEntity fetchDataAt(AppDatabase db,String word){
Log.d("Fetching Data","called");
        return  db.languageDAO().fetchWordAt(word);

    }
}
