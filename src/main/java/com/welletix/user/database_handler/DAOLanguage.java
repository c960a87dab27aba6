/*
 * Declares the Room operations on LanguageEntity: insert and update abort on a constraint
 * conflict, fetchAllData returns every row, and fetchWordAt looks up a row by its english text.
 */
package com.welletix.user.database_handler;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface DAOLanguage {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    public void insert(LanguageEntity languageEntity);
    @Query("Select * from LanguageEntity")
    public List<LanguageEntity> fetchAllData();
    @Query("select * from LanguageEntity where english =:word")
    public LanguageEntity fetchWordAt(String word);
    @Update(onConflict = OnConflictStrategy.ABORT)
    public void update(LanguageEntity languageEntity);
}
