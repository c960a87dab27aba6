/*
 * Shows an image enlarged in a dialog that has no title and a transparent window background.
 * Everything is built in the constructor, including handing the image string to the Fresco view as
 * a URI. showDialog then only displays the dialog, and the close icon or a back press dismisses
 * it.
 */
package com.welletix.user.customDialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.user.R

class EnlargeImageDialog(context: Context, image: String) {
    internal var context: Context
    var image: String
    private lateinit var dialog: Dialog
    private lateinit var sdvPhotos: SimpleDraweeView
    private lateinit var ivDismissDialog: AppCompatImageView


    init {
        this.context = context
        this.image = image
        dialog = Dialog(this.context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_enlarge_photo)
        // The transparent background removes the default dialog frame, so only the layout's own
        // drawing shows.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        sdvPhotos = dialog.findViewById(R.id.sdvPicture)
        ivDismissDialog = dialog.findViewById(R.id.ivDismissDialog)

        // Image loading is requested here, before showDialog is called.
        sdvPhotos.setImageURI(
                this.image
        )

        ivDismissDialog.setOnClickListener {
            dialog.dismiss()

        }

    }

    fun showDialog() {
        dialog.show()
    }

}
