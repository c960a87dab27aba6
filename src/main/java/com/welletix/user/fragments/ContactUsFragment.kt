/*
 * Lets the user send a subject and message, which are posted as a new contact thread. Submit hides
 * the keyboard and then validates, and only valid input is sent. On status 200, a dialog that
 * cannot be cancelled shows the server's message. Its OK button clears both fields, posts a
 * refresh-thread-list event on `GlobalBus`, and goes back. Other statuses, errors and being
 * offline show a snackbar and leave the fields as they are.
 */
package com.welletix.user.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.welletix.user.R
import com.welletix.user.models.CommonModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ContactUsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.contact_us)
        // Turning off horizontal scrolling and allowing unlimited lines lets a long message wrap
        // over many lines. `setRawInputType` sets the keyboard type without the multi-line flag,
        // so the action key stays Done and does not insert new lines.
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).setHorizontallyScrolling(false)
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).maxLines = Integer.MAX_VALUE
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).imeOptions = EditorInfo.IME_ACTION_DONE
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).setRawInputType(InputType.TYPE_CLASS_TEXT)


        requireView().findViewById<AppCompatButton>(R.id.btn_submit).setOnClickListener {
            KneebuUtils.hideKeyboard(requireActivity(), requireView().findViewById<AppCompatButton>(R.id.btn_submit))
            if (checkValidation()) {
                doContactUs()
            }
        }
    }

    /**
     * Fields are checked in order: subject, then message. Only the first empty one is reported.
     * Text made only of spaces counts as empty, because it is trimmed before the check.
     */
    private fun checkValidation(): Boolean {
        if (requireView().findViewById<AppCompatEditText>(R.id.et_subject).text.toString().trim().isEmpty()) {
            KneebuUtils.showSnackBar(getString(R.string.val_enter_subject), activity)
        } else if (requireView().findViewById<AppCompatEditText>(R.id.et_msg).text.toString().trim().isEmpty()) {
            KneebuUtils.showSnackBar(getString(R.string.val_enter_message), activity)
        } else {
            return true
        }
        return false
    }

    /**
     * The progress dialog opened here is closed on every reply with a non-null model and on every
     * error.
     */
    private fun doContactUs() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            contactUs().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { model ->
                                // The reply can come after the user left the screen.
                                if (!isAdded) return@subscribe
                                // A null model dismisses nothing and shows nothing.
                                if (model != null) {
                                    if (model.status == 200) {
                                        KneebuUtils.dismissProgressDialog()
                                        alertSuccess(model.message)
                                    } else {
                                        KneebuUtils.dismissProgressDialog()
                                        KneebuUtils.showSnackBar(model.message, activity)
                                    }
                                }
                            },
                            { e ->
                                KneebuUtils.dismissProgressDialog()
                                Log.e("API error", e.toString())
                                if (isAdded) KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                            })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * The untrimmed field text is sent, so leading and trailing spaces that passed validation
     * reach the server.
     */
    private fun contactUs(): Observable<CommonModel> {
        val service = APIServices().apiInterface
        val map = HashMap<String, String>()
        map["subject"] = requireView().findViewById<AppCompatEditText>(R.id.et_subject).text.toString()
        map["message"] = requireView().findViewById<AppCompatEditText>(R.id.et_msg).text.toString()
        return service.createNewThreadForContactUs(map)
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it, and that is the only place the fields
     * are cleared and the event posted.
     */
    private fun alertSuccess(message: String?) {

        val alertDilog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDilog.setTitle(getString(R.string.kneebu))
        alertDilog.setMessage(message)
        alertDilog.setCancelable(false)
        alertDilog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { _, _ ->
            requireView().findViewById<AppCompatEditText>(R.id.et_subject).text!!.clear()
            requireView().findViewById<AppCompatEditText>(R.id.et_msg).text!!.clear()
            // Any subscriber on the bus that handles this string can reload its thread list after
            // the new thread is created.
            GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_thread_list)))

            if (activity != null)
                activity?.onBackPressed()
        }
        alertDilog.show()
    }
}
