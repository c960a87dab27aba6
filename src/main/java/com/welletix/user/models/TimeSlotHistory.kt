/*
 * Pairs a history_id with start and end times, both kept as strings.
 */
package com.welletix.user.models

 data class TimeSlotHistory(
     val history_id: Int,
     val starttime: String,
     val endtime: String
)
