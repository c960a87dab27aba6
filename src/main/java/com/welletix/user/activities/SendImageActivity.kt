/*
 * Lets the user send a picked image as a chat message. It shows the image named in the launching
 * intent, and on send a background thread decodes it through Fresco twice, at 250x250 and at full
 * size, corrects its EXIF orientation and writes each copy as a JPEG. The shared fields mThumbFile
 * and mSourceFile are written under a lock on the activity and record which copies exist; once
 * both are set, the upload is posted to the main thread. The upload sends the full image to
 * Firebase Storage, fetches its download URL, then sends the thumbnail the same way, and finally
 * returns the filled message model as JSON with RESULT_OK. A progress dialog created on send shows
 * a percentage and offers a cancel button that ends the activity without a result.
 */
package com.welletix.user.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.gson.Gson
import com.welletix.user.R
import com.welletix.user.firebasedb.firebasemodels.FirebaseMessageModel
import com.welletix.user.utils.AppConstants
import com.welletix.user.utils.KneebuUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Activity for sending Image to service provider
 */
class SendImageActivity : BaseActivity() {

    /**
     * Path of the picked image, read from the "image_path" intent extra; it stays empty when the
     * intent has no extras.
     */
    private var mImagePath = ""
    /**
     * Storage folder for this chat, built from the message's receiver and sender ids in
     * getIntentData.
     */
    private var mFirebaseFolderName = ""

    // Temp file created from taken picture
    internal var mTempFile: File? = null

    // image thumbnail
    internal var mThumbFile: File? = null

    // Main file for uploading
    internal var mSourceFile: File? = null

    /**
     * Message passed in as JSON. The upload fills in its image and thumbnail URLs, and it is
     * handed back to the caller as JSON.
     */
    var messageModel = FirebaseMessageModel()

    /**
     * Root of Firebase Storage. It is set in onCreate before any upload can start.
     */
    private var mStorageReference: StorageReference? = null

    /**
     * Created on each send click but only shown once upload begins, so the compression step runs
     * without it visible.
     */
    internal var progressDialog: ProgressDialog? = null

    /**
     * Init the view
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_image)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        setNavigationHomeAsUp()

        (findViewById<View>(R.id.common_toolbar_title) as AppCompatTextView).text = getString(R.string.kneebu)
        // The storage root is fetched before the intent is read and before the send button is
        // wired, so upload can rely on it being non-null.
        this.mStorageReference = FirebaseStorage.getInstance().reference
        getIntentData()
        findViewById<View>(R.id.ib_send).setOnClickListener {
            // The dialog is not cancelable by back or outside touch; the only way out is the
            // cancel button that upload adds.
            progressDialog = ProgressDialog(this)
            progressDialog!!.setTitle(getString(R.string.sending_image))
            progressDialog!!.setCancelable(false)
            val mediaCompressorThread = MediaCompressorThread()
            mediaCompressorThread.start()
        }
    }

    /**
     * Media compression
     */
    internal inner class MediaCompressorThread : Thread() {
        /**
         * Posts work back to the thread that built this object.
         */
        private val mUiHandler: Handler

        init {
            // The thread object is built in the click listener on the main thread, so this Handler
            // binds to the main looper even though run executes elsewhere.
            mUiHandler = Handler()
        }

        override fun run() {
            super.run()
            val tempFile = File(mImagePath)
            try {
                // createNewFile only creates an empty file if none exists at the path; the log
                // records whether it did.
                Log.d("temp", tempFile.createNewFile().toString())
                val imageUri = Uri.fromFile(tempFile)
                // Both decode requests are only started here. Their results arrive asynchronously,
                // so run returns before either image is saved. A 250x250 request yields the
                // thumbnail, and 0x0 means no resize, which yields the full image.
                generateTempImage(this@SendImageActivity, imageUri, 250, 250, mUiHandler)
                generateTempImage(this@SendImageActivity, imageUri, 0, 0, mUiHandler)
            } catch (e: IOException) {
                e.printStackTrace()
                // An IOException from createNewFile ends the send; the dialog is dismissed on the
                // main thread.
                mUiHandler.post { if (progressDialog != null && progressDialog!!.isShowing) progressDialog!!.dismiss() }
            }

        }
    }

    /**
     * Generates a compressed image
     */
    fun generateTempImage(context: Context, uri: Uri, width: Int, height: Int, uiHandler: Handler) {
        getBitmap(context, uri, width, height, object : BaseDataSubscriber<CloseableReference<CloseableBitmap>>() {
            override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableBitmap>>) {
                // Intermediate results, such as progressive decodes, are ignored; only the final
                // result is processed.
                if (!dataSource.isFinished) {
                    return
                }
                val imageReference = dataSource.result
                if (imageReference != null) {
                    // The clone keeps the bitmap alive while it is used. The finally block closes
                    // both the clone and the original reference so the pipeline can release the
                    // memory.
                    val closeableReference = imageReference.clone()
                    try {
                        val closeableBitmap = closeableReference.get()
                        var bitmap = closeableBitmap.underlyingBitmap
                        if (bitmap != null && !bitmap.isRecycled) {
                            // Orientation is read from the original file's EXIF data, since the
                            // decoded bitmap carries no EXIF. A value of 0 (no tag or a read
                            // error) skips rotation.
                            val bitmapOrientation = getBitmapOrientation(mTempFile!!.path)
                            if (bitmapOrientation > 0) {
                                // rotateBitmap can return null on OutOfMemoryError; saveImage then
                                // returns null, so that file field stays null and the upload
                                // condition below is not met.
                                bitmap = rotateBitmap(bitmap, bitmapOrientation)
                            }
                            // save thumb image
                            synchronized(this@SendImageActivity) {
                                // The requested size tells the two results apart: a positive size
                                // is the thumbnail, and 0x0 is the full image.
                                if (width > 0 && height > 0) {
                                    mThumbFile = saveImage(bitmap, true)
                                } else {
                                    mSourceFile = saveImage(bitmap, false)
                                }
                                // Runs once both the thumbnail and the full image have been saved. The
                                // two decodes finish in any order, on pipeline threads, so whichever
                                // completes second (one at a time) starts the upload.
                                if (mThumbFile != null && mSourceFile != null) {
                                    // mTempFile points at the same path as mImagePath, so this
                                    // deletes the picked image file once both compressed copies
                                    // exist.
                                    if (mTempFile!!.exists()) {
                                        mTempFile!!.delete()
                                    }
                                    uiHandler.post {
                                        Log.d("filePath", mSourceFile!!.absolutePath)
                                        Log.d("fileName", mSourceFile!!.name)
                                        uploadFile(messageModel, mThumbFile!!, mSourceFile!!)
                                    }
                                }
                            }
                        }
                    } finally {
                        imageReference.close()
                        closeableReference.close()
                    }
                }
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableBitmap>>) {
                // A failed decode is only logged. The matching file field stays null, so no upload
                // starts.
                Log.e("failure", dataSource.failureCause.toString())
            }
        })
    }

    /**
     * Get bitmap from image
     */
    fun getBitmap(context: Context, uri: Uri, width: Int, height: Int,
                  dataSubscriber: DataSubscriber<*>) {
        val imagePipeline = Fresco.getImagePipeline()

        val imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri)
        if (width > 0 && height > 0) {
            // Fresco downsamples to roughly these bounds; without resize options the image decodes
            // at full size.
            imageRequestBuilder.setResizeOptions(ResizeOptions(width, height))
        }
        val dataSource = imagePipeline.fetchDecodedImage(imageRequestBuilder.build(), context)
        // The unchecked cast lets callers pass a subscriber typed for CloseableBitmap. With
        // CallerThreadExecutor, callbacks run on whichever pipeline thread delivers the result.
        dataSource.subscribe(dataSubscriber as DataSubscriber<CloseableReference<CloseableImage>>, CallerThreadExecutor.getInstance())
    }

    private fun getIntentData() {
        // Without extras, nothing is read: messageModel stays empty and mTempFile stays null.
        if (intent.extras != null) {

            messageModel = Gson().fromJson(getIntent().extras?.getString("firebase_message_model"),
                    FirebaseMessageModel::class.java)

            // The storage folder is the chat's "<providerId>_<customerId>"; the message's receiver
            // is the provider and its sender the customer.
            mFirebaseFolderName = "" + messageModel.receiverId + "_" + messageModel.senderId

            mImagePath = getIntent().getStringExtra("image_path") ?: ""
            // mTempFile and mImagePath name the same file. The thumbnail and full image are
            // written elsewhere, under IMAGE_SENT_PATH.
            mTempFile = File(mImagePath)

            val uri = Uri.Builder()
                    .scheme("file")
                    .path(mImagePath)
                    .build()
            (findViewById<View>(R.id.sdv_image) as SimpleDraweeView).setImageURI(uri)
        }
    }

    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    /**
     * The toolbar's up arrow closes the activity without setting a result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns image orientation.
     */
    fun getBitmapOrientation(path: String): Int {
        try {
            val exifInterface = ExifInterface(path)
            // The default 0 is returned when the tag is absent, and the caller treats it as no
            // rotation.
            return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * Rotate bitmap image based on the orientation value of EXIF interface
     */
    fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap? {
        // Each orientation maps to a matrix. For example, ROTATE_90 rotates by 90 degrees.
        // FLIP_VERTICAL rotates by 180 degrees and then mirrors horizontally, which gives a
        // vertical flip. TRANSPOSE rotates by 90 degrees and then mirrors.
        val rotationMatrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_NORMAL -> return bitmap
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> rotationMatrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotationMatrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                rotationMatrix.setRotate(180f)
                rotationMatrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                rotationMatrix.setRotate(90f)
                rotationMatrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> rotationMatrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                rotationMatrix.setRotate(-90f)
                rotationMatrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> rotationMatrix.setRotate(-90f)
            else -> return bitmap
        }

        try {
            // A new bitmap is built with the matrix applied. The input belongs to the image
            // pipeline's cache, so it is left for the pipeline to release. On OutOfMemoryError null
            // is returned.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                    rotationMatrix, true)
        } catch (ex: OutOfMemoryError) {
            ex.printStackTrace()
        }

        return null
    }

    /**
     * Save the compressed image
     *
     * @param finalBitmap image
     * @param isThumb Whether thumbnail is to be generated or not
     * @return Compressed file
     */
    internal fun saveImage(finalBitmap: Bitmap?, isThumb: Boolean): File? {
        // A null bitmap, from a failed rotation, yields null.
        if (finalBitmap != null) {
            try {
                val file = generateTempFile(isThumb)
                if (file != null) {
                    val out = FileOutputStream(file)
                    // The thumbnail is written as JPEG at quality 50 and the full image at quality
                    // 90.
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG,
                            if (isThumb)
                                50
                            else
                                90, out)
                    out.flush()
                    out.close()
                }
                // Null here means generateTempFile could not create the file.
                return file
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return null
    }

    private fun generateTempFile(isThumb: Boolean): File? {
        // The folder is created on first use; a mkdirs failure surfaces as an IOException from
        // createNewFile below.
        val tempFolder = File(AppConstants.IMAGE_SENT_PATH)
        if (!tempFolder.exists()) {
            tempFolder.mkdirs()
        }
        // Names look like THUMB_<millis>.jpg or IMG1_<millis>.jpg. The prefix keeps the two copies
        // distinct even when both are saved in the same millisecond.
        val file = File(tempFolder, (if (isThumb) "THUMB_" else "IMG1_") +
                System.currentTimeMillis() + ".jpg")

        try {
            file.createNewFile()
            return file
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Entry point for the two-pass upload. The full image goes first; the thumbnail follows from
     * the completion handler in upload. The same metadata, including the timestamp taken here, is
     * used for both files.
     */
    fun uploadFile(message: FirebaseMessageModel, thumbFile: File, sourceFile: File) {
        val customMetaData = StorageMetadata.Builder()
                .setContentType("image/jpg")
                .setCustomMetadata(AppConstants.MESSAGE.MESSAGE_TYPE, "2")
                .setCustomMetadata(AppConstants.MESSAGE.RECEIVER_ID, message.receiverId.toString())
                .setCustomMetadata(AppConstants.MESSAGE.TIMESTAMP, System.currentTimeMillis().toString())
                .build()
        upload(message, mFirebaseFolderName, thumbFile, sourceFile, customMetaData, false)
    }

    private fun upload(message: FirebaseMessageModel, storageNodeRef: String, thumbFile: File, sourceFile: File?,
                       customMetaData: StorageMetadata, isThumb: Boolean) {
        // On the first pass sourceFile is the full image. On the second pass it is null, so the
        // thumbnail is uploaded.
        val file = sourceFile ?: thumbFile
        val fileName = file.name
        val fileRef = mStorageReference!!.child(storageNodeRef).child(fileName)
        val uploadTask = fileRef.putFile(Uri.fromFile(file), customMetaData)

        // The button is rebound on each pass, so cancel always stops the upload in progress, then
        // closes the activity without a result.
        progressDialog!!.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.lbl_cancel)) { dialog, which ->
            uploadTask.cancel()
            dialog.dismiss()
            finish()
        }
        // The dialog is shown on the first pass and stays up for the second.
        if (!progressDialog!!.isShowing)
            progressDialog!!.show()
        uploadTask.addOnProgressListener { taskSnapshot ->
            if (!isThumb) {
                // Only the full image reports progress. For example, 512000 of 1024000 bytes gives
                // 50.0, shown as "50%".
                val progress = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
                progressDialog!!.setTitle(getString(R.string.sending_image) + " " + progress.toInt() + "%")
            }
        }.addOnPausedListener { System.out.println("Upload is paused") }.addOnSuccessListener(OnSuccessListener<UploadTask.TaskSnapshot> { taskSnapshot ->
            // Handle successful uploads on complete
            println("Upload is complete")
            progressDialog!!.setTitle(getString(R.string.sending_image) + " 100%")
            // Skips the dialog handling once the activity is closing, for example after cancel.
            if (isFinishing) return@OnSuccessListener
            // The dialog is dismissed only after the thumbnail, because the full-image pass is
            // followed by a second upload.
            if (progressDialog != null && progressDialog!!.isShowing && isThumb) {
                progressDialog!!.dismiss()
            }
            val metadata = taskSnapshot.metadata
        }).continueWithTask(Continuation<UploadTask.TaskSnapshot, Task<Uri>> { task ->
            if (!task.isSuccessful) {
                // Rethrowing fails the chained task, so the failure reaches the complete and
                // failure listeners below instead of a download URL being requested.
                throw task.exception!!
            }

            // Continue with the task to get the download URL
            fileRef.downloadUrl
        }).addOnCompleteListener(OnCompleteListener { task ->
            if (task.isSuccessful) {
                val downloadUri = task.result!!
                // The thumbnail pass is the last one: the message now holds both URLs and is
                // returned to the caller.
                if (isThumb) {
                    Log.d("thumbUri", downloadUri.toString())
                    message.imageThumbUrl = downloadUri.toString()
                    setResult(Activity.RESULT_OK, Intent().putExtra("firebase_message_model", Gson().toJson(message)))
                    finish()
                } else {
                    Log.d("imageUri", downloadUri.toString())
                    message.imageUrl = downloadUri.toString()
                    // The second pass reuses the folder, thumbnail and metadata, with a null
                    // source so the thumbnail is sent.
                    upload(message, storageNodeRef, thumbFile, null, customMetaData, true)
                }
            } else {
                // A failed upload or URL fetch on either pass shows a retry message.
                KneebuUtils.showSnackBar(getString(R.string.upload_fail_retry), this)
            }
        }).addOnFailureListener { exception ->
            val errorCode = (exception as StorageException).errorCode
            // Failures with error code 13040 skip the snackbar. The dialog is dismissed for every
            // failure.
            if (errorCode != 13040) {
                KneebuUtils.showSnackBar(getString(R.string.upload_fail_retry), this)
            }
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }
}
