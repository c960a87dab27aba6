package com.welletix.user.database_handler;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class LanguageEntity {
    /**
     * Stays 0 until the entity is stored; the insert maps 0 to NULL so the database picks the id.
     */
    @PrimaryKey(autoGenerate = true)
    private int row_id;
    private String english = "";
    private String spanish = "";
    private String swedish = "";

    /**
     * Passing null replaces the empty-string defaults with null, which binds as SQL NULL.
     */
    public LanguageEntity(String english, String spanish,String swedish) {
        setSpanish(spanish);
        setEnglish(english);
        setSwedish(swedish);
    }

    @NonNull
    public int getRow_id() {
        return row_id;
    }

    public void setRow_id(@NonNull int row_id) {
        this.row_id = row_id;
    }

    public String getEnglish() {
        return english;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public String getSpanish() {
        return spanish;
    }

    public void setSpanish(String spanish) {
        this.spanish = spanish;
    }

    public String getSwedish() {
        return swedish;
    }

    public void setSwedish(String swedish) {
        this.swedish = swedish;
    }
}
