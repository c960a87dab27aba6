package com.welletix.user.firebasedb.firebasemodels

import com.google.firebase.database.ServerValue

/**
 * Timestamp fields default to ServerValue.TIMESTAMP, so the database server fills them in when
 * written; stop and total stay plain Longs.
 */
data class FirebaseRequestModel(
        var current_timestamp: Any = ServerValue.TIMESTAMP,
        var start_time: Any = ServerValue.TIMESTAMP,
        var resume_time: Any = ServerValue.TIMESTAMP,
        var stop_time: Long = 0,
        var total_time: Long = 0,
        var status: Int = 0

        /*
        * 0 - Default initialisation
        * 3 - When Service in Progress
        * -1 - When Service not started
        * */
)
