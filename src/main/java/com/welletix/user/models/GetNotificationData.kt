/*
 * Holds an ArrayList of NotiList entries and a last_id; as a plain class, equality is by
 * reference.
 */
package com.welletix.user.models

import java.util.ArrayList

class GetNotificationData(
    val list: ArrayList<NotiList>,
    val last_id: Int
)
