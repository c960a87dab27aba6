package com.welletix.user.utils

import android.os.Environment
import com.amazonaws.regions.Regions

/**
 * Fixed values shared by the screens: the PayPal client, the sent-images folder, the S3 region
 * and the keys of the chat message metadata.
 */
object AppConstants {

    /** The PayPal sandbox client of the app, a setting ("welletix.paypal_client_id"). */
    val PAYPAL_CLIENT_ID: String = System.getProperty("welletix.paypal_client_id") ?: ""

    /**
     * Worked out once, when AppConstants is first used. The folder lies on shared external storage
     * and is not created here.
     */
    val IMAGE_SENT_PATH: String = Environment.getExternalStorageDirectory().absolutePath + "/Welletix/Images/Sent"

    val AMAZON_REGION = Regions.US_EAST_1

    object MESSAGE {
        const val MESSAGE_TYPE = "message_type"
        const val RECEIVER_ID = "receiver_id"
        const val TIMESTAMP = "timestamp"
    }
}
