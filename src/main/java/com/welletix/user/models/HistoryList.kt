/*
 * Groups the TimeSlotHistory entries under one working-date string, held in a java.util.ArrayList.
 */
package com.welletix.user.models

import java.util.ArrayList

data class HistoryList(
    val workingDate: String,
    val timeSlot: ArrayList<TimeSlotHistory>
)
