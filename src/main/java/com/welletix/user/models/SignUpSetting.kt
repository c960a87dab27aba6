/*
 * Holds an id and user_id with three setting values kept as strings.
 */
package com.welletix.user.models

data class SignUpSetting(

        var id:Int,
        var user_id:Int,
        var auto_start_task:String,
        var fingerprint_facial_setting:String,
        var auto_end_task:String,

)
