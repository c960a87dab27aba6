/*
 * Wraps an ArrayList of HistoryList items, whose contents can change even though the reference is
 * read-only.
 */
package com.welletix.user.models

 data class WorkHistory(
    val list: ArrayList<HistoryList>
)
