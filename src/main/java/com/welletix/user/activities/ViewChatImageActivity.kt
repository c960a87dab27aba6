package com.welletix.user.activities

import android.os.Bundle
import com.welletix.user.R
import kotlinx.android.synthetic.main.activity_view_chat_image.*

/**
 * Shows a chat image full screen; the "image_url" extra is the image's download URL.
 */
class ViewChatImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_chat_image)
        // A missing extra is passed as an empty string instead of null.
        sdv_chat_image.setImageURI(intent.getStringExtra("image_url") ?: "")
        btn_back.setOnClickListener {
            finish()
        }
    }
}
