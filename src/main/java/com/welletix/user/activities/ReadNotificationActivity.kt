/*
 * Opened from a push notification, this activity shows the splash layout full-screen while it
 * decides where to go from the "notification_type" extra. Chat notifications skip the network:
 * they go straight to the login or home screen depending on KneebuApplication.isLogoff, carrying
 * the sender id. All other types first mark the notification read through the API and lower the
 * stored unread counter. They then open HomeActivity with the extras captured in onCreate. The
 * fields hold those extras so the asynchronous callback can forward them. Fields that a type does
 * not set stay as empty strings.
 */
package com.welletix.user.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager

import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.CommonModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReadNotificationActivity : BaseActivity() {
    private var notificationId = ""
    private var notificationType = ""
    private var categoryId = ""
    private var contactId = ""
    private var spUserId = ""
    private var recurringType = ""
    private var senderId = ""
    /**
     * Assigned in onCreate before any request starts, and used to save the updated user after a
     * successful mark-as-read.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)

        // When notification_type is missing, nothing is started and the activity stays on the
        // splash layout.
        if (intent.getStringExtra("notification_type") != null) {
            if (intent.getStringExtra("notification_type") == "chat") {
                notificationType = intent.getStringExtra("notification_type") ?: ""
                senderId = intent.getStringExtra("senderId") ?: ""
                chatNotification()
            }else if (intent.getStringExtra("notification_type")=="support_reply"){
                notificationId = intent.getStringExtra("notification_id") ?: ""
                notificationType = intent.getStringExtra("notification_type") ?: ""
                contactId = intent.getStringExtra("contact_id") ?: ""
                markNotificationAsRead()
            }else{
                notificationId = intent.getStringExtra("notification_id") ?: ""
                notificationType = intent.getStringExtra("notification_type") ?: ""
                categoryId = intent.getStringExtra("category_id") ?: ""
                spUserId = intent.getStringExtra("sp_user_id") ?: ""
                recurringType = intent.getStringExtra("recurring_type") ?: ""
                markNotificationAsRead()
            }
        }

    }

    private fun chatNotification() {
        // The sender id goes out under different keys: "senderId" to LoginActivity and
        // "provider_id" to HomeActivity.
        if (KneebuApplication.isLogoff) {
            val intent = Intent(this, LoginActivity::class.java)
                    .putExtra("notification_type", notificationType)
                    .putExtra("senderId", senderId)
            startActivity(intent)
            finish()
        }
        else {
            val intent = Intent(this, HomeActivity::class.java)
                    .putExtra("notification_type", notificationType)
                    .putExtra("provider_id", senderId)
            startActivity(intent)
            finish()
        }
    }

    /**
     * This needs a connection. It shows a progress dialog and calls readNotification with
     * notificationId, then continues to HomeActivity only on status 200.
     */
    private fun markNotificationAsRead() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            readNotfication()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ data ->
                        data?.let { readNotification ->
                            if (readNotification.status == 200) {
                                KneebuUtils.dismissProgressDialog()

                                var signUpModelData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                                // The counter never drops below zero. For example, 3 becomes 2,
                                // while 0, or any negative stored value, is written back as 0.
                                if (signUpModelData.unread_notification_cnt > 0) {
                                    signUpModelData.unread_notification_cnt = signUpModelData.unread_notification_cnt - 1
                                    KneebuApplication.loginUser(signUpModelData, sharedPreferences, true)
                                }else{
                                    signUpModelData.unread_notification_cnt = 0
                                    KneebuApplication.loginUser(signUpModelData, sharedPreferences, true)
                                }

                                // Every captured field is forwarded, so HomeActivity receives
                                // empty strings for extras that this notification type did not
                                // carry.
                                val intent = Intent(this, HomeActivity::class.java)
                                        .putExtra("notification_id", notificationId)
                                        .putExtra("notification_type", notificationType)
                                        .putExtra("category_id", categoryId)
                                        .putExtra("sp_user_id", spUserId)
                                        .putExtra("recurring_type", recurringType)
                                        .putExtra("contact_id",contactId)
                                startActivity(intent)
                                // Finishing removes this screen from the back stack, so Back from
                                // home does not return here.
                                finish()

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(readNotification.message, this@ReadNotificationActivity)
                            }
                        }
                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", error.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    /**
     * This sends notificationId, which is set only in the non-chat branches of onCreate.
     */
    private fun readNotfication(): Observable<CommonModel> {
        return APIServices().apiInterface.readNotification(notificationId)
    }
}
