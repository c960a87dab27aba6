/*
 * Lets the logged-in user edit first and last name, email, country code and phone, and optionally
 * replace the profile picture. The form is filled from the stored user on view creation. The
 * update button validates the fields, then either uploads the cropped picture to S3 and sends the
 * multipart edit request once the transfer completes, or sends the request straight away. A
 * successful response re-stores the user, writes name and picture to Firebase, and shows a dialog
 * that moves on to MyProfileFragment. Picture selection goes through a storage permission request
 * and the cropper, whose result in onActivityResult sets imagePath and profilePath, the state that
 * the upload and the request read.
 */
package com.welletix.user.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.CountryCodeActivity
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.welletix.user.models.SignUpModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.AppConstants
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.EasyPermissions
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.ImageCompression
import com.welletix.user.utils.KneebuUtils
import com.welletix.user.utils.MediaHelper
import com.welletix.user.utils.PermissionDialog
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MultipartBody
import org.greenrobot.eventbus.Subscribe

/**
 * @desc this is edit profile page
 */
class EditProfileFragment : BaseFragment() {
    /**
     * Compressed path of the last cropped picture; set only in handleCrop. When non-empty, the
     * update button uploads the picture first and updateProfile adds a profile_image part.
     */
    private var imagePath: String = ""
    /**
     * Checked for existence when request code 100 returns, then handed to the cropper.
     */
    private lateinit var tempFile: File
    /**
     * Millisecond timestamp set just before each upload; used both in the S3 key (name + ".jpg")
     * and in the profile_image URL, so the request must run after the upload that set it.
     */
    private var userImageName: String = ""
    private lateinit var mediaHelpers: MediaHelper
    private lateinit var imageCompression: ImageCompression
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var permissionDialog: PermissionDialog
    /**
     * Compressed file that is uploaded to S3. It is assigned in the crop branch before handleCrop
     * can set imagePath, so a non-empty imagePath means this is initialized.
     */
    private lateinit var profilePath: File
    /**
     * Request code for CountryCodeActivity, matched in onActivityResult.
     */
    private var successGetCountryCode = 12

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Pairs with the unregister in onDestroyView, so `message` receives bus events only while
        // the view exists.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title: AppCompatTextView = requireView().findViewById(R.id.toolbar_title)
        title.setText(getString(R.string.edit_profile))

        // Preferences passed to KneebuApplication.loginUser after a successful update.
        sharedPreferences = requireActivity().getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        imageCompression = ImageCompression(activity)
        mediaHelpers = MediaHelper(this)

        // The picked code comes back in onActivityResult under successGetCountryCode.
        requireView().findViewById<AppCompatEditText>(R.id.et_country_code).setOnClickListener {
            startActivityForResult(
                Intent(activity, CountryCodeActivity::class.java),
                successGetCountryCode
            )
        }
        // initViews writes the field values; setViews writes only labels and hints, so it can be
        // re-run on a language change without touching user input.
        initViews()
        setViews()

        // Update profile click
        requireView().findViewById<AppCompatButton>(R.id.btn_update).setOnClickListener {
            // Nothing is sent unless every check passes; isValidate reports just the first failing
            // field.
            if (isValidate()) {
                if (!TextUtils.isEmpty(imagePath)) { // If image present then upload image first && then upload rest data
                    uploadWithTransferUtility()
                } else { // If image not present then upload rest data
                    callUpdateProfile()
                }
            }
        }

        // Edit profile picture click
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_profile).setOnClickListener {
            // Picking a picture starts with the permission request; the cropper opens only once it
            // is granted.
            setStoragePermission()
        }
    }

    /**
     * Reads every label, hint and button text from string resources. It sets no field values,
     * which is why `message` can call it again after a language change while edits in progress
     * stay intact.
     */
    private fun setViews() {
        requireView().findViewById<AppCompatTextView>(R.id.txt_first_name)
            .setText(getString(R.string.first_name))
        requireView().findViewById<AppCompatEditText>(R.id.et_first_name)
            .setHint(getString(R.string.enter_first_name))

        requireView().findViewById<AppCompatTextView>(R.id.txt_last_name)
            .setText(getString(R.string.last_name))
        requireView().findViewById<AppCompatEditText>(R.id.et_last_name)
            .setHint(getString(R.string.enter_last_name))

        requireView().findViewById<AppCompatTextView>(R.id.txt_email)
            .setText(getString(R.string.email))
        requireView().findViewById<AppCompatEditText>(R.id.et_email_id)
            .setHint(getString(R.string.enter_email))

        requireView().findViewById<AppCompatTextView>(R.id.txt_code)
            .setText(getString(R.string.code))
        requireView().findViewById<AppCompatEditText>(R.id.et_country_code)
            .setHint(getString(R.string.code))

        requireView().findViewById<AppCompatTextView>(R.id.txt_mobile)
            .setText(getString(R.string.Mobile))
        requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no)
            .setHint(getString(R.string.enter_mobile_no))

        requireView().findViewById<AppCompatButton>(R.id.btn_update)
            .setText(getString(R.string.update_profile))

        requireView().findViewById<AppCompatTextView>(R.id.txtCountryName)
            .setText(getString(R.string.country))
        requireView().findViewById<AppCompatEditText>(R.id.etCountryName)
            .setHint(getString(R.string.select_country))
        requireView().findViewById<AppCompatTextView>(R.id.txtStateName)
            .setText(getString(R.string.state))
        requireView().findViewById<AppCompatEditText>(R.id.etStateName)
            .setHint(getString(R.string.select_state))
    }

    /**
     * Fills the form from the stored logged-in user, then moves each text cursor to the end of its
     * field.
     */
    private fun initViews() {
        val loggedInUser = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        if (loggedInUser.first_name.contains(" ")) {

            // Example: "Ann Lee".split(" ") gives 2 parts, shown as first "Ann" and last "Lee",
            // and the stored last_name is ignored. "Ann Marie Lee" gives 3 parts, so stored
            // first_name and last_name are shown unchanged.
            if (loggedInUser.first_name.split(" ").size == 2) { // If only have one space
                val list: List<String> = loggedInUser.first_name.split(" ")
                requireView().findViewById<AppCompatEditText>(R.id.et_first_name).setText(list[0])
                requireView().findViewById<AppCompatEditText>(R.id.et_last_name).setText(list[1])
            } else { // If have many space
                requireView().findViewById<AppCompatEditText>(R.id.et_first_name)
                    .setText(loggedInUser.first_name)
                requireView().findViewById<AppCompatEditText>(R.id.et_last_name)
                    .setText(loggedInUser.last_name)
            }
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.et_first_name)
                .setText(loggedInUser.first_name)
            requireView().findViewById<AppCompatEditText>(R.id.et_last_name)
                .setText(loggedInUser.last_name)
        }
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_profile)
            .setImageURI(loggedInUser.profile_image)
        requireView().findViewById<AppCompatEditText>(R.id.et_email_id)
            .setText(loggedInUser.email)

        requireView().findViewById<AppCompatEditText>(R.id.etCountryName)
            .setText(loggedInUser.useraddress.country)
        requireView().findViewById<AppCompatEditText>(R.id.etStateName)
            .setText(loggedInUser.useraddress.state)

        val countryCodeText: String
        // A stored code that already contains the plus string is shown as is; any other code is
        // formatted through the plus_ resource, the same format used when a code returns from the
        // picker.
        countryCodeText = if (loggedInUser.country_code.contains(getString(R.string.plus))) {
            loggedInUser.country_code
        } else {
            getString(R.string.plus_, loggedInUser.country_code)
        }
        requireView().findViewById<AppCompatEditText>(R.id.et_country_code).setText(countryCodeText)
        requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no)
            .setText(loggedInUser.phone)

        // Puts the cursor after the prefilled text so typing appends rather than inserts at the
        // start.
        val et_first_name = requireView().findViewById<AppCompatEditText>(R.id.et_first_name)
        et_first_name.setSelection(et_first_name.length())
        val et_last_name = requireView().findViewById<AppCompatEditText>(R.id.et_last_name)
        et_last_name.setSelection(et_last_name.length())
        val et_email_id = requireView().findViewById<AppCompatEditText>(R.id.et_email_id)
        et_email_id.setSelection(et_email_id.length())
        val et_country_code = requireView().findViewById<AppCompatEditText>(R.id.et_country_code)
        et_country_code.setSelection(et_country_code.length())
        val et_mobile_no = requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no)
        et_mobile_no.setSelection(et_mobile_no.length())
    }

    /**
     * Validation for update profile request
     */
    private fun isValidate(): Boolean {
        val validResult: Boolean
        if (TextUtils.isEmpty(
                requireView().findViewById<AppCompatEditText>(R.id.et_first_name).text.toString()
                    .trim()
            )
        ) {
            KneebuUtils.showSnackBar(
                getString(R.string.val_enter_first_name), activity
            )
            validResult = false
        } else if (TextUtils.isEmpty(
                requireView().findViewById<AppCompatEditText>(R.id.et_last_name).text.toString()
                    .trim()
            )
        ) {
            KneebuUtils.showSnackBar(
                getString(R.string.val_enter_last_name), activity
            )
            validResult = false
        } else if (TextUtils.isEmpty(
                requireView().findViewById<AppCompatEditText>(R.id.et_email_id).text.toString()
                    .trim()
            )
        ) {
            KneebuUtils.showSnackBar(getString(R.string.val_enter_email), activity)
            validResult = false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(
                requireView().findViewById<AppCompatEditText>(R.id.et_email_id).text ?: ""
            ).matches()
        ) {
            KneebuUtils.showSnackBar(
                getString(R.string.val_invalid_email), activity
            )
            validResult = false
        } else if (requireView().findViewById<AppCompatEditText>(R.id.et_country_code).text.toString().length == 1) {
            KneebuUtils.showSnackBar(
                getString(R.string.val_enter_country_code), activity
            )
            validResult = false
        } else if (TextUtils.isEmpty(
                requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no).text.toString()
                    .trim()
            )
        ) {
            KneebuUtils.showSnackBar(
                getString(R.string.val_enter_mob_no), activity
            )
            validResult = false
        } else if (requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no).text.toString().length < 10) {
            KneebuUtils.showSnackBar(
                getString(R.string.val_mob_no_length), activity
            )
            validResult = false
        } else {
            validResult = true
        }
        return validResult
    }

    /**
     * Call update profile
     */
    private fun callUpdateProfile() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            updateProfile().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ signUpModel: SignUpModel? ->
                    if (signUpModel != null) {
                        if (signUpModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            KneebuApplication.getLoggedInUser(KneebuApplication.pref)

                            // Replaces the stored user with the server's copy, so getLoggedInUser
                            // (and a later initViews) returns the updated values.
                            KneebuApplication.loginUser(
                                signUpModel.data, sharedPreferences, true
                            )

                            // Firebase customer pojo
                            val fullName = getString(
                                R.string.fullname, signUpModel.data.first_name,
                                signUpModel.data.last_name
                            )
                            // Built from the server's returned data rather than from the form
                            // fields, and stored under the returned user id.
                            val firebaseCustomerModel = FirebaseCustomerModel(
                                fullName,
                                signUpModel.data.profile_image,
                                1
                            )
                            // Add customer detail to firebase
                            FirebaseHelper.addNewUser(
                                signUpModel.data.id, firebaseCustomerModel
                            )

                            // The success dialog keeps the user here until OK is pressed, then
                            // replaces this screen.
                            showSuccessDialog(signUpModel.message)
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(
                                signUpModel.message, activity
                            )
                        }
                    }
                }) { throwable: Throwable? ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong), activity
                    )
                }
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response), activity
            )
        }
    }

    /**
     * Update profile api call
     */
    private fun updateProfile(): Observable<SignUpModel> {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        // Image
        if (!TextUtils.isEmpty(imagePath)) {
            // The URL is assembled from AMAZON_REGION and userImageName + ".jpg", so it must match
            // the key used in uploadWithTransferUtility. It is added only when imagePath is set.
            builder.addFormDataPart(
                "profile_image",
                "https://s3." + AppConstants.AMAZON_REGION.name + ".amazonaws.com/your-s3-bucket/" + userImageName + ".jpg"
            )
        }

        val loggedInUser = KneebuApplication.getLoggedInUser(KneebuApplication.pref)

        // Email send or not
        if (requireView().findViewById<AppCompatEditText>(R.id.et_email_id).text.toString().trim()
            == loggedInUser.email
        ) {
            builder.addFormDataPart(
                "is_email_change", "0"
            )
        } else {
            builder.addFormDataPart(
                "is_email_change", "1"
            )
        }

        // First Name
        val first_name = requireView().findViewById<AppCompatEditText>(R.id.et_first_name).text
        builder.addFormDataPart(
            "first_name", first_name.toString().trim()
        )

        // Last Name
        val last_name = requireView().findViewById<AppCompatEditText>(R.id.et_last_name).text
        builder.addFormDataPart(
            "last_name", last_name.toString().trim()
        )

        // Email
        val email = requireView().findViewById<AppCompatEditText>(R.id.et_email_id).text
        builder.addFormDataPart(
            "email", email.toString().trim()
        )

        // Country COde
        val country_code = requireView().findViewById<AppCompatEditText>(R.id.et_country_code).text
        builder.addFormDataPart(
            "country_code", country_code.toString().trim()
        )

        // Mobile Number
        val mobile_no = requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no).text
        builder.addFormDataPart(
            "phone", mobile_no.toString().trim()
        )

        // A new APIServices instance is created for every request.
        val apiInterface = APIServices().apiInterface
        val requestBody = builder.build()
        return apiInterface.editProfile(requestBody)
    }

    // Storage permission
    private fun setStoragePermission() {
        EasyPermissions.requestPermissions(this,
            object : EasyPermissions.PermissionCallbacks {
                override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                    // Opens the cropper at quality 100 with a fixed aspect ratio. It is started
                    // with the activity only, unlike the crops in onActivityResult, which also
                    // pass this fragment.
                    CropImage.activity().setOutputCompressQuality(100)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setCropMenuCropButtonTitle(getString(R.string.done)).setFixAspectRatio(true)
                        .start(requireActivity())
                }

                override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                    KneebuUtils.showSnackBar("Permission denied", activity)
                }

                // permissionDialog is assigned only here. Both listeners below dismiss it, so they
                // can only run after this assignment has been made.
                override fun onPermissionsPermanentlyDeclined(
                    requestCode: Int,
                    perms: List<String>
                ) {
                    permissionDialog = PermissionDialog(
                        activity, onOkClickListener, onCancelClickListener,
                        resources.getString(R.string.msg_permanent_denied_profile_permission_storage),
                        resources.getString(R.string.app_name)
                    )
                }
            },
            resources.getString(R.string.msg_allow_storage),
            110,
            Manifest.permission_group.STORAGE
        )
    }

    /**
     * Cancel only closes the permission dialog.
     */
    internal var onCancelClickListener =
        DialogInterface.OnClickListener { dialog, id -> permissionDialog.dismiss() }
    /**
     * OK closes the dialog and calls KneebuUtils.appDetailIntent with the activity.
     */
    internal var onOkClickListener = DialogInterface.OnClickListener { dialog, id ->
        permissionDialog.dismiss()
        KneebuUtils.appDetailIntent(activity)
    }

    // Set crop image
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("onActivityResult", "called")
        if (data == null) return
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                if (tempFile.exists()) {
                    println("FileSize: " + tempFile.length().toString())
                    CropImage.activity(Uri.fromFile(tempFile)).setGuidelines(CropImageView.Guidelines.ON)
                        .setFixAspectRatio(true).start(requireActivity(), this)
                } else {
                    println("temp file is null or does not exist")
                }
            } else if (requestCode == 200) {
                CropImage.activity(CropImage.getPickImageResultUri(requireActivity(), data))
                    .setFixAspectRatio(true).setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true)
                    .start(requireActivity(), this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                Log.d("EditProfileFragment", "onActivityResult : CROP_IMAGE_ACTIVITY_REQUEST_CODE called")
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    // The crop output is compressed twice. The first result becomes profilePath,
                    // the file that is uploaded. The second goes to handleCrop for the preview and
                    // imagePath.
                    val path = imageCompression.compressImage(result.uri.path)
                    profilePath = File(path)
                    val imgPath = imageCompression.compressImage(result.uri.path)
                    handleCrop(imgPath)
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.error
                }
            } else if (requestCode == successGetCountryCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // The "send_country_code" extra is formatted through plus_, the same format
                    // initViews uses for stored codes.
                    val countryCode = data.getStringExtra("send_country_code")
                    requireView().findViewById<AppCompatEditText>(R.id.et_country_code).setText(
                        getString(R.string.plus_, countryCode)
                    )
                }
            }
        } else {
            Log.e("EditProfileFragment", "onActivityResult : resultCode failed$resultCode")
        }
    }

    private fun handleCrop(path: String) {
        if (!TextUtils.isEmpty(path)) {
            requireView().findViewById<SimpleDraweeView>(R.id.sdv_profile)
                .setImageURI("file://$path")
            imagePath = path
        }
    }

    /**
     * Forwarding to EasyPermissions is what triggers the callbacks registered in
     * setStoragePermission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it. OK pops the top back stack entry, then
     * adds a new MyProfileFragment to frameContainer as its own back stack entry.
     */
    private fun showSuccessDialog(message: String?) {
        val alertDialog = AlertDialog.Builder(
            requireActivity(), R.style.AlertDialogStyle
        ).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setCancelable(false)
        alertDialog.setMessage(message)

        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
            DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                alertDialog.dismiss()

                val supportFragmentManager = activity?.supportFragmentManager
                supportFragmentManager?.popBackStack()
                val fragment: Fragment = MyProfileFragment()

                val transaction = requireActivity().supportFragmentManager.beginTransaction()
                transaction.addToBackStack(null)
                transaction.add(R.id.frameContainer, fragment).commit()
            })
        alertDialog.show()
    }

    // aws s3 up-loading (update profile)
    private fun uploadWithTransferUtility() {
        val credentialsProvider = CognitoCachingCredentialsProvider(
            activity,  // context
            "YOUR_COGNITO_IDENTITY_POOL_ID",  // Identity Pool ID
            AppConstants.AMAZON_REGION // Region
        )

        // Utility to upload
        val transferUtility = TransferUtility.builder()
            .context(activity).s3Client(AmazonS3Client(credentialsProvider)).build()
        userImageName = System.currentTimeMillis().toString()

        val uploadObserver = transferUtility.upload(
            "your-s3-bucket", userImageName + ".jpg",
            profilePath
        )

        KneebuUtils.showProgressDialog(requireActivity(), true)
        uploadObserver.setTransferListener(object : TransferListener {
            // Progress is logged as a whole percentage: 512 of 2048 bytes prints 25%.
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                Log.d(
                    "YourActivity",
                    "ID:" + id + " bytesCurrent: " + bytesCurrent
                            + " bytesTotal: " + bytesTotal + " " + (bytesCurrent.toFloat() / bytesTotal * 100)
                        .toInt() + "%"
                )
            }

            override fun onStateChanged(id: Int, state: TransferState) {
                // Only COMPLETED leads on to the profile request. Other states leave the progress
                // dialog open, and onError dismisses it with a message. The dialog is dismissed
                // here because callUpdateProfile() opens its own.
                if (TransferState.COMPLETED == state) {
                    // Handle a completed upload
                    KneebuUtils.dismissProgressDialog()

                    // Call update profile
                    callUpdateProfile()
                }
            }

            // After an error the profile request is not sent, so neither the picture nor the text
            // changes are saved.
            override fun onError(id: Int, ex: Exception) {
                KneebuUtils.dismissProgressDialog()
                KneebuUtils.showSnackBar("Image upload error", activity)
            }
        })
        // If you prefer to poll for the data, instead of attaching a
        // listener, check for the state and progress in the observer.
        if (TransferState.COMPLETED == uploadObserver.state) {
        }
    }

    /**
     * Cancels the compression helper and leaves the bus; this is the counterpart of the register
     * call in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        imageCompression.cancel(true)
        GlobalBus.getBus().unregister(this)
    }

    // Set view on change language
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Only an event whose text equals the refresh_language string causes a refresh, and it
        // re-applies labels and hints but no field values.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            setViews()
        }
    }
}
