/*
 * Opens the web authorization screen with request code 225 when the button is tapped. When that
 * screen returns RESULT_OK for this code, it reads the "redirect_url" extra and logs only whether
 * a code came back.
 */
package com.welletix.user.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.welletix.user.R
import kotlinx.android.synthetic.main.activity_zoom_demo.*

class ZoomDemoActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zoom_demo)

        bt_authorize.setOnClickListener {
            startActivityForResult(Intent(this,ZoomWebViewActivity::class.java),225)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled results are ignored.
        if (requestCode == 225 && resultCode == Activity.RESULT_OK){
            // A missing intent or a missing extra both become an empty string.
            val code = data?.getStringExtra("redirect_url")?:""
            // The authorization code is a credential, so only its presence is logged
            Log.d("Authorize code", if (code.isEmpty()) "empty" else "received")
        }
    }

    private fun getToken() {
        bt_authorize.visibility = View.GONE

    }

    private fun createMeeting() {
    }

    private fun getPastMeeting() {
    }

    private fun getUserMeAPI() {
    }
}
