/*
 * Shows a one-to-one chat between the logged-in user and the provider whose id arrives in the
 * fragment arguments, and sends text and image messages into it. onViewCreated wires the list, the
 * send buttons and a preference key, then fetchMessages attaches Firebase listeners: a child
 * listener appends each stored and new message to messageArrayList, which the adapter shares,
 * while value listeners hide the progress bar and fill the toolbar name, avatar and online dot.
 * Images go through a permission request, a crop screen and SendImageActivity, whose result
 * returns through onActivityResult before sendImageMessage writes it. Both send paths write two
 * recent-chat entries first and then, after a short Timer delay, the message itself. onDestroyView
 * detaches the ongoing listeners, empties the list and resets the preference key.
 */
package com.welletix.user.fragments

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.core.net.toUri
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.SendImageActivity
import com.welletix.user.activities.ViewChatImageActivity
import com.welletix.user.adapter.MessageAdapter
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseMessageModel
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.EasyPermissions
import com.welletix.user.utils.KneebuUtils
import com.welletix.user.utils.MediaHelper
import com.welletix.user.utils.PermissionDialog
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.android.synthetic.main.fragment_chat.view.*

import java.io.File
import java.util.Timer
import java.util.TimerTask

class ChatFragment : BaseFragment() {
    /**
     * Id of the other party; it selects the Firebase chat pair, the provider details node, the
     * notification to cancel and the value stored under chat_user_id.
     */
    private var providerId: Int = 0
    /**
     * Set only when the fragment opens from a notification, then copied into providerId.
     */
    private var senderId: Int = 0
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var messageAdapter: MessageAdapter
    /**
     * Delay in milliseconds between issuing the recent-chat writes and writing the message itself.
     */
    private val sendMsgDelay = 200L
    /**
     * The same list instance is handed to MessageAdapter, so adding here and calling
     * notifyDataSetChanged is how new messages reach the screen.
     */
    private var messageArrayList = ArrayList<FirebaseMessageModel>()
    /**
     * Read once when the fragment object is built; its id is the sender of every outgoing message.
     */
    val userDataModel = KneebuApplication.getLoggedInUser(KneebuApplication.getPref())
    /**
     * Request code for SendImageActivity; the same value selects the branch in onActivityResult
     * that sends the image.
     */
    private val requestSentImage = 4
    private var notificationFor = ""
    /**
     * Declared lateinit, so it must be assigned before the request code 100 branch of
     * onActivityResult reads it.
     */
    private lateinit var tempFile: File
    private var mediaHelpers: MediaHelper? = null
    private lateinit var permissionDialog: PermissionDialog
    /**
     * Cached from the provider details listeners; the one-shot listener compares against
     * providerImage to skip reloading an avatar the live listener already set.
     */
    private var providerName = ""
    private var providerImage = ""
    private var fromNotification = false
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With the Done action and a plain text input type the keyboard shows Done instead of a
        // newline key; sending still happens only through iv_send.
        view.et_message.imeOptions = EditorInfo.IME_ACTION_DONE
        view.et_message.setRawInputType(InputType.TYPE_CLASS_TEXT)

        // The presence of notification_type marks an opening from a notification.
        if (arguments?.getString("notification_type")!= null){
            fromNotification = true
            notificationFor = arguments!!.getString("notification_type") ?: ""
            senderId = arguments!!.getInt("provider_id")
        }


        // Both paths take the id from provider_id; getInt returns 0 when the key is absent.
        providerId = if (fromNotification)
            senderId
        else
            arguments!!.getInt("provider_id")

        mediaHelpers = MediaHelper(this)

        view.rv_chat.layoutManager = LinearLayoutManager(context)

        // The click callback reacts only to type 2 (image) messages, opening the full image by its
        // imageUrl; type 1 text messages do nothing on click.
        messageAdapter = MessageAdapter(messageArrayList) { data:FirebaseMessageModel ->
           if (data.type==2){
               val intent = Intent(activity, ViewChatImageActivity::class.java)
               intent.putExtra("image_url",data.imageUrl)
               startActivity(intent)
           }
        }

        view.rv_chat.adapter = messageAdapter

        // keep the last message visible when the list shrinks, e.g. when the keyboard opens
        view.rv_chat.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->

            if (bottom < oldBottom) {
                // Waiting 100 ms lets the shrunken layout settle before scrolling; with 12
                // messages it scrolls to position 11. Growing layouts do not trigger it.
                view.rv_chat.postDelayed({

                    view.rv_chat.scrollToPosition(messageAdapter.getItemCount() - 1)
                }, 100)
            }


        }


        view.iv_send.setOnClickListener {
            // The trim drops every character whose code is at or below the space, so text made
            // only of spaces or line breaks sends nothing and shows no error.
            if ((view.et_message.text.toString().trim { it <= ' ' }).isNotEmpty()) {
                // Offline sends are not queued: the keyboard is hidden, a snackbar is shown and
                // the typed text stays in the field.
                if (Connectivity.isConnected(requireActivity())) {
                    sendTextMessage()
                } else {
                    KneebuUtils.hideKeyboard(requireActivity(),view.iv_send)
                    val message = getString(R.string.err_network_response)
                    KneebuUtils.showSnackBar(
                            message,
                            requireActivity()
                    )
                }
            }
        }
        view.iv_send_image.setOnClickListener {
            setStoragePermission()
        }

        sharedPreferences =
            requireActivity().getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // Stores the open chat's id under chat_user_id in pref_user for as long as the view lives;
        // onDestroyView writes 0 back.
        sharedPreferences.edit().putInt("chat_user_id", providerId).apply()

        fetchMessages()

    }


    /**
     * The spinner shows only when a connection exists, and the single-value listener hides it
     * after the first load. The child listener is added first, and Firebase delivers a location's
     * initial child events before its value event, so stored messages are already in the list when
     * the spinner goes away.
     */
    private fun fetchMessages() {
        if (Connectivity.isConnected(requireActivity())) {
            view!!.pb_messages.visibility = View.VISIBLE
        } else {
            view!!.pb_messages.visibility = View.GONE
        }

        FirebaseHelper.getMessagesRef(KneebuUtils.createChatPair(providerId))
            .addChildEventListener(messageChildEventListener)

        FirebaseHelper.getMessagesRef(KneebuUtils.createChatPair(providerId))
            .addListenerForSingleValueEvent(messageChildSINGLEValueEventListener)


        // Two listeners on the same provider node: a one-shot one that also reveals rel_chat_user,
        // and a live one that tracks isOnline and stays until onDestroyView.
        FirebaseHelper.getProviderDetails(providerId).addListenerForSingleValueEvent(
            getCustomerDetailsValueEventListner
        )

        FirebaseHelper.getProviderDetails(providerId)
            .addValueEventListener(onlineStatusValueEventListner)

    }


    /**
     * Used only to end the initial load: it logs the child count and hides pb_messages if the
     * fragment is still attached.
     */
    private var messageChildSINGLEValueEventListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            println("We're done loading messages ${dataSnapshot.childrenCount} items")
            if (isAdded) {
                view!!.pb_messages.visibility = View.GONE
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    /**
     * Builds a type 1 message from the trimmed text with empty image URLs and
     * ServerValue.TIMESTAMP, which the server replaces with its own time in milliseconds when
     * written.
     */
    private fun sendTextMessage() {

        if ((view!!.et_message.text.toString().trim { it <= ' ' }).isNotEmpty()) {


            val messageModel: FirebaseMessageModel = FirebaseMessageModel(
                false,
                view!!.et_message.text.toString().trim { it <= ' ' },
                1, userDataModel.getId()!!, providerId,
                "", "",
                ServerValue.TIMESTAMP
            )
            //update recent chat entry in both firebase channels
            FirebaseHelper.addRecentChatEntryReceiver(messageModel, providerId)
            FirebaseHelper.addRecentChatEntryCustomer(messageModel, providerId)

            // Each send creates a new Timer; the message write runs on that Timer's thread about
            // 200 ms later, after both recent-chat writes were issued, while the input field is
            // cleared at once.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    FirebaseHelper.addNewMessage(
                        messageModel,
                        KneebuUtils.createChatPair(providerId)
                    )
                }
            }, sendMsgDelay)

            view!!.et_message.setText("")

        }
    }

    /**
     * Only imageUrl and imageThumbUrl are taken from the returned model; the text becomes "image",
     * the type 2, and sender, receiver and timestamp are set afresh, so the placeholder title
     * built in onActivityResult is never sent.
     */
    private fun sendImageMessage(messageModel: FirebaseMessageModel) {

        val firebaseMessageModel: FirebaseMessageModel = FirebaseMessageModel(
            false,
            "image",
            2, userDataModel.getId()!!, providerId,
            messageModel.imageUrl, messageModel.imageThumbUrl,
            ServerValue.TIMESTAMP
        )
        //update recent chat entry in both firebase channels
        FirebaseHelper.addRecentChatEntryReceiver(firebaseMessageModel, providerId)
        FirebaseHelper.addRecentChatEntryCustomer(firebaseMessageModel, providerId)

        Timer().schedule(object : TimerTask() {
            override fun run() {
                FirebaseHelper.addNewMessage(
                    firebaseMessageModel,
                    KneebuUtils.createChatPair(providerId)
                )
            }
        }, sendMsgDelay)

    }

    /**
     * Fires on each change to the provider node. isOnline is compared as text: "0" shows the red
     * dot, "1" the online icon, and any other value leaves the icon as it was.
     */
    private val onlineStatusValueEventListner = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {

        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.value != null) {

                if (isAdded) {
                    if ((dataSnapshot.child("isOnline").value).toString() == "0") {

                        view!!.iv_chat_online.setImageResource(R.drawable.circle_red)
                    } else if ((dataSnapshot.child("isOnline").value).toString() == "1") {
                        view!!.iv_chat_online.setImageResource(R.drawable.online_user)
                    }

                    // A missing child has a null value, whose toString gives the text "null", so
                    // name and imageUrl then hold "null" rather than an empty string.
                    providerImage = dataSnapshot.child("imageUrl").value.toString()
                    providerName = dataSnapshot.child("name").value.toString()

                    view!!.toolbar_title.text = providerName

                    // The avatar is decoded at no more than 200 by 200 pixels; passing the old
                    // controller lets Fresco reuse it rather than build a fresh one.
                    val request =
                        ImageRequestBuilder.newBuilderWithSource(providerImage.toUri())
                            .setResizeOptions(ResizeOptions(200, 200)).build()

                    view!!.sdv_chat_user.setController(
                        Fresco.newDraweeControllerBuilder()
                            .setOldController(view!!.sdv_chat_user.controller)
                            .setImageRequest(request)
                            .build()
                    )


                }


            }
        }
    }

    /**
     * Fires once. It reveals rel_chat_user, sets the title and reloads the avatar only when
     * imageUrl differs from providerImage; providerImage starts empty and is written only by the
     * live listener, so the reload is skipped only if that listener already ran with the same URL.
     */
    private val getCustomerDetailsValueEventListner =
        object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.value != null) {

                    if (isAdded) {
                        view!!.rel_chat_user.visibility = View.VISIBLE
                        providerName = dataSnapshot.child("name").value.toString()

                        view!!.toolbar_title.text = providerName

                        val profileImage = dataSnapshot.child("imageUrl").value.toString()

                        if (providerImage != profileImage) {
                            val request = ImageRequestBuilder.newBuilderWithSource(profileImage.toUri())
                                .setResizeOptions(ResizeOptions(200, 200)).build()

                            view!!.sdv_chat_user.setController(
                                Fresco.newDraweeControllerBuilder()
                                    .setOldController(view!!.sdv_chat_user.controller)
                                    .setImageRequest(request)
                                    .build()
                            )
                        }

                    }


                }
            }
        }

    /**
     * Cancels only a notification posted with an id equal to providerId and no tag; notifications
     * under other ids stay.
     */
    private fun clearNotificationOfThisUser() {
        val manager = requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        manager.cancel(providerId)

    }

    /**
     * onChildAdded runs once for every stored message and then once for each new one; moves,
     * changes and removals leave the list untouched.
     */
    private var messageChildEventListener: ChildEventListener = object : ChildEventListener {
        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.exists()) {

            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.exists()) {

            }
        }

        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {


                // A snapshot that maps to null is skipped, but the unread reset, scroll and
                // notification cancel below still run.
                val messageModel = dataSnapshot.getValue<FirebaseMessageModel>(FirebaseMessageModel::class.java)

            if (messageModel != null) {

                messageArrayList.add(messageModel)
                messageAdapter.notifyDataSetChanged()
            }

            // Runs per added child, stored ones included, so opening a chat with 30 messages makes
            // 30 reset calls and 30 notification cancels.
            FirebaseHelper.resetUnreadCounterInProvider(providerId)

            view!!.rv_chat.scrollToPosition(messageArrayList.size - 1)

            clearNotificationOfThisUser()

        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {

            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
            Log.d("childChanged", databaseError.details)
        }
    }

    /*cropping image methods*/

    private fun setStoragePermission() {
        // Uses request code 110 and the STORAGE group; results arrive through
        // onRequestPermissionsResult below. On grant the crop screen opens with guidelines, full
        // quality and a fixed aspect ratio, started from the activity rather than this fragment,
        // unlike the crop calls in onActivityResult.
        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                CropImage.activity()
                    .setOutputCompressQuality(100)
                    .setGuidelines(CropImageView.Guidelines
                        .ON).setCropMenuCropButtonTitle(getString(R.string.done))
                    .setFixAspectRatio(true)
                    .start(requireActivity())
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                KneebuUtils.showSnackBar("Permission denied", requireActivity())
            }

            // After a permanent decline the dialog offers an OK path, which dismisses it and calls
            // appDetailIntent, and a cancel path that only dismisses.
            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                permissionDialog = PermissionDialog(
                    requireActivity(),
                    onOkClickListener,
                    onCancelClickListener,
                    resources.getString(R.string.msg_permanent_denied_profile_permission_storage),
                    resources.getString(R.string.app_name)
                )
            }
        }, resources.getString(R.string.msg_allow_storage), 110, Manifest.permission_group.STORAGE)
    }

    /**
     * Both listeners dismiss permissionDialog, which is lateinit and assigned only in
     * onPermissionsPermanentlyDeclined, so they must not run before that dialog exists.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, which ->
        permissionDialog.dismiss()
    }

    internal var onOkClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, which ->
        permissionDialog.dismiss()
        KneebuUtils.appDetailIntent(requireActivity())
    }

 override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every branch below requires RESULT_OK; cancelled results of any request are ignored.
        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {

                // Crops the file in tempFile with a free aspect ratio and delivers the crop result
                // to this fragment.
                100 -> if (tempFile.exists()) {
                    CropImage.activity(Uri.fromFile(tempFile))
                            .setGuidelines(CropImageView.Guidelines.ON)
                        .setFixAspectRatio(false)
                            .start(requireActivity(), this)
                } else {
                    println("temp file is null or does not exist")
                }
                // setFixAspectRatio is called twice and the later false wins, so this crop is also
                // free-form.
                200 ->

                    CropImage.activity(CropImage.getPickImageResultUri(requireActivity(), data))
                        .setFixAspectRatio(true)
                        .setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(false)
                        .start(requireActivity(), this)
                // For a non-empty crop path, a placeholder type 2 message with empty URLs is
                // serialized with Gson and passed to SendImageActivity with the path; the model
                // that comes back under requestSentImage is what gets sent.
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    if (resultCode == Activity.RESULT_OK) {
                        val resultUri = result.uri
                        if (resultUri.path != null && resultUri.path!!.length > 0) {

                            //navigate to SendImage Activity with the cropped image

                            val croppedImagePath = resultUri.path

                            val imgTitle = getString(R.string.Image)

                            val messageModel: FirebaseMessageModel = FirebaseMessageModel(
                                    false,
                                    imgTitle,
                                    2, userDataModel.getId()!!, providerId,
                                    "", "",
                                    ServerValue.TIMESTAMP
                            )

                           startActivityForResult(Intent(requireActivity(), SendImageActivity::class.java).putExtra("image_path",croppedImagePath)
                                   .putExtra("firebase_message_model",Gson().toJson(messageModel)),requestSentImage)


                        }

                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        val error = result.error
                    }
                }
                // Reads the model JSON back from the extras; data and its extras must be present,
                // as both are asserted non-null. Offline, nothing is sent and a snackbar is shown
                // instead.
                requestSentImage -> {
                    if (data!!.extras!!.getString("firebase_message_model")!= null){

                        val model = Gson().fromJson(data!!.extras!!.getString("firebase_message_model"),FirebaseMessageModel::class.java)

                        if (Connectivity.isConnected(requireActivity())) {
                            sendImageMessage(model)
                        } else {
                            KneebuUtils.hideKeyboard(requireActivity(), view!!.iv_send)
                            val message = getString(R.string.err_network_response)
                            KneebuUtils.showSnackBar(
                                message,
                                requireActivity()
                            )
                        }
                    }
                }
            }



        }
    }

    /**
     * The child listener is removed before the list is cleared so no further appends land in it;
     * resetting chat_user_id to 0 undoes the write made in onViewCreated. The one-shot value
     * listeners need no removal because they detach after firing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseHelper.getMessagesRef(KneebuUtils.createChatPair(providerId)).removeEventListener(messageChildEventListener)
        // The listener hands every message again when the view is made again.
        messageArrayList.clear()

        FirebaseHelper.getProviderDetails(providerId).removeEventListener(onlineStatusValueEventListner)
        sharedPreferences = requireActivity().getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        sharedPreferences.edit().putInt("chat_user_id", 0).apply()


    }



    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding here is what lets the callbacks passed in setStoragePermission run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


}
