/*
 * Lets the user enter a payment card, checks it on the form and with Stripe's card validation,
 * turns it into a Stripe token and sends that token to the backend add-card endpoint. When the
 * logged-in user already has a Stripe customer id, opening the screen fetches the saved card
 * instead. The path for a new card is the save button, then validation, onClickSomething,
 * generateToken, callAddccDetail and addCcDetail. Both a successful save and a successful fetch
 * lock the fields, show only the last four digits and swap the save button for the reset button.
 * The reset button reverses that locked state.
 */
package com.welletix.user.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.base.AsteriskPasswordTransformationMethod
import com.welletix.user.models.AddCardModel
import com.welletix.user.models.CardDetailModel
import com.welletix.user.models.SignUpModelData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import com.welletix.user.utils.FourDigitCardFormatWatcher
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_payment_method.view.*
import java.util.Calendar
import java.util.HashMap

class PaymentMethodFragment : BaseFragment() {
    /**
     * Preferences file that receives the updated user record through loginUser after a card is
     * added.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Logged-in user loaded in onViewCreated; its stripe_cust_id decides whether the saved card is
     * fetched on open, and is overwritten after a card is added.
     */
    private lateinit var userData: SignUpModelData
    /**
     * Taken from the "task_for" argument; when non-empty, a successful save ends with a dialog
     * that goes back, otherwise only a snackbar is shown.
     */
    private var taskFor = ""

    /**This function inflate fragment view */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_payment_method, container, false)
    }

    /**This function initialize objects and variables of class*/
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = requireActivity().getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        userData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        // The !! throws if the fragment was created without an arguments bundle; a missing key
        // gives "".
        taskFor = arguments!!.getString("task_for", "")
        /**Below code masks the CVV with asterisks*/
        requireView().et_cvv.transformationMethod = AsteriskPasswordTransformationMethod()
        requireView().et_card_number.addTextChangedListener(FourDigitCardFormatWatcher()) //this code used to add dash in edit text
        disableCopyPaste(requireView().et_card_number)  /**this code use to disable copy paste from editetxt*/
        //code to add / when month is enter
        requireView().et_expire_date.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Adds the slash after a valid two-digit month while typing, e.g. "0" then "5" gives
            // "05", which becomes "05/". Inside setText this watcher runs again with "05/"; that
            // inner call matches no branch and sets the error, but the outer call then has
            // dateValid true and clears it.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val textDate: String = s.toString()
                var dateValid = false
                // before == 0 means characters were only inserted, so backspacing down to two
                // characters does not put the slash back and the user can delete past it.
                if (textDate.length == 2 && before == 0) {
                    // At this point the text is exactly two characters; a non-number such as "1/"
                    // counts as 0 and gets no slash.
                    val number = textDate.toIntOrNull() ?: 0
                    if (number in 1..12) {
                        val newText = "$textDate/"
                        requireView().et_expire_date.setText(newText)
                        requireView().et_expire_date.setSelection(newText.length)
                        dateValid = true
                    }
                } else if (textDate.length == 5 && before == 0) {
                    // YEAR % 100 keeps the last two digits, e.g. 2031 gives 31, so "08/30" is
                    // flagged and "08/31" passes.
                    val year: Int = Calendar.getInstance().get(Calendar.YEAR) % 100 //as we need only year in 2 digit
                    val yearInput = Integer.parseInt(textDate.substring(3))
                    dateValid = yearInput >= year  //current year should be less or equal to date year
                } else if (textDate.length == 5) {
                    dateValid = true
                }
                // The error is only shown while the field has text, so clearing the field also
                // clears the message.
                if (!dateValid && requireView().et_expire_date.text.toString().isNotEmpty()) {
                    requireView().et_expire_date.error = getString(R.string.enter_valid_date_mm_yy)
                } else {
                    requireView().et_expire_date.error = null
                }
            }
        })

        //code for save card details
        requireView().bt_save_payment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (validation()) { //calling validation method
                    // Splits "MM/YY" into month and year parts. An entry with no slash, e.g.
                    // "13456", yields one part, so reading index 1 throws and the catch below
                    // shows the date message.
                    val datevalue = requireView().et_expire_date.text.toString().trim().split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
                    KneebuUtils.hideKeyboard(requireActivity(), requireView().bt_save_payment)
                    try {
                        onClickSomething(requireView().et_card_number.text.toString().trim(), Integer.parseInt(datevalue[0]), Integer.parseInt(datevalue[1]), requireView().et_cvv.text.toString())
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        KneebuUtils.showSnackBar(getString(R.string.enter_valid_date_mm_yy), requireActivity())
                    }
                }
            }
        })

        //code to reset card detail for entering another card details
        requireView().bt_reset_card_detail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Undoes the locked state left by a successful save or fetch, so that a new card
                // can be typed and saved.
                requireView().et_card_number.isEnabled = true
                requireView().et_expire_date.isEnabled = true
                requireView().et_cvv.isEnabled = true
                requireView().et_card_number.setText("")
                requireView().et_expire_date.setText("")
                requireView().et_cvv.setText("")
                requireView().bt_save_payment.visibility = View.VISIBLE
                requireView().bt_reset_card_detail.visibility = View.GONE
            }
        })

        // Only a user with a Stripe customer id has a saved card to fetch; otherwise the form
        // starts empty and editable with the save button showing.
        if (userData.stripe_cust_id.isNotEmpty()) {
            callGetCcDetail()
        } else {
            requireView().bt_reset_card_detail.visibility = View.GONE
            requireView().bt_save_payment.visibility = View.VISIBLE
        }
    }

    /**This function is used for validation */
    private fun validation(): Boolean {
        // Checks run in order and the first failure shows its message and returns false; the
        // length check catches a partial date such as "05/".
        if (requireView().et_card_number.text.toString().isEmpty()) {
            KneebuUtils.showSnackBar(getString(R.string.enter_valid_card_number), requireActivity())
        } else if (requireView().et_expire_date.text.toString().isEmpty()) {
            KneebuUtils.showSnackBar(getString(R.string.enter_valid_date_mm_yy), requireActivity())
        } else if (requireView().et_expire_date.text.toString().length < 5) {
            KneebuUtils.showSnackBar(getString(R.string.enter_valid_date_mm_yy), requireActivity())
        } else if (requireView().et_cvv.text.toString().isEmpty()) {
            KneebuUtils.showSnackBar(getString(R.string.enter_cvv), requireActivity())
        } else {
            return true
        }
        return false
    }

    /**
     * function to validate the card and generate a Stripe token for it
     *
     * @param cardNumber  :   Card number
     * @param cardExpMonth: Expiry month
     * @param cardExpYear : Expiry Year
     * @param cardCVC     : CVV
     */

    private fun onClickSomething(cardNumber: String, cardExpMonth: Int, cardExpYear: Int, cardCVC: String) {
        // The card is checked locally with validateCard before any network call is made.
        val card = Card(cardNumber, cardExpMonth, cardExpYear, cardCVC)

        /*Call the stripe card validation*/

        if (!card.validateCard()) {
            // Do not continue token creation.
            KneebuUtils.showSnackBar(getString(R.string.invalid_card_details), requireActivity())
        } else {
            //Generating token for the card.
            generateToken(card)
        }
    }

    /* generate token*/
    private fun generateToken(card: Card) {

        // A new Stripe instance is made on each save, using the publishable key from resources.
        val stripe = Stripe(requireActivity(), getString(R.string.stripe_publish_key))  //initialize the stripe object with key
        // Both token callbacks dismiss this dialog; on success callAddccDetail shows its own
        // dialog for the request that follows.
        KneebuUtils.showProgressDialog(requireActivity(), true)              //Showing progress dialog when generating token
        stripe.createToken(
            card,
            object : TokenCallback {
                /* called by stripe when the token has been generated*/
                override fun onSuccess(token: Token?) {
                    KneebuUtils.dismissProgressDialog()

                    // Getting Token details
                    if (token != null) {
                        callAddccDetail(token.id.toString())
                    }
                }

                /* called by stripe when the token could not be generated*/
                override fun onError(error: Exception?) {
                    KneebuUtils.dismissProgressDialog()
                    Log.e("onError", error.toString())
                    KneebuUtils.showSnackBar(getString(R.string.invalid_card_details), requireActivity())
                }
            }
        )
    }

    /*disable copy past and cut from editext*/
    private fun disableCopyPaste(et_card_number: TextView) {
        // Disable copy paste on edittext

        et_card_number.customSelectionActionModeCallback = object : ActionMode.Callback {
            // These callbacks return false, so no selection action mode (the copy, cut and paste
            // bar) can start.
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode?) {
            }

            override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
                return false
            }
        }
        // Turning off long-click and text selection removes the other ways of opening the paste
        // menu.
        et_card_number.isLongClickable = false
        et_card_number.setTextIsSelectable(false)
    }

    /*Check internet connectivity and call add card api*/
    private fun callAddccDetail(token: String) {
        // When offline, only the network message is shown and no request is sent.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            // The request runs on the io scheduler and results arrive on the main thread, because
            // both handlers touch views and dialogs.
            addCcDetail(token)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { model ->
                    if (model != null) {
                        // Success is decided by the status field in the response body; any other
                        // status shows the server's message.
                        if (model.status == 200) {
                            // The new customer id is saved before the isAdded check, so the stored
                            // user is updated even if the screen has already been left.
                            userData.stripe_cust_id = model.data.stripe_cust_id
                            KneebuApplication.loginUser(userData, sharedPreferences, true)
                            KneebuUtils.dismissProgressDialog()
                            // A screen left meanwhile has no form to update.
                            if (!isAdded) return@Consumer
                            // Strips the dashes added by FourDigitCardFormatWatcher and keeps the
                            // last four digits, e.g. "1234-5678-9012-3456" becomes
                            // "1234567890123456", whose length of 16 gives substring(12, 16) =
                            // "3456".
                            requireView().et_card_number.setText(getString(R.string.card_x, requireView().et_card_number.text.toString().replace("-", "").substring(requireView().et_card_number.text.toString().replace("-", "").length - 4, requireView().et_card_number.text.toString().replace("-", "").length)))
                            requireView().et_card_number.isEnabled = false
                            requireView().et_expire_date.isEnabled = false
                            requireView().et_cvv.isEnabled = false
                            requireView().bt_save_payment.visibility = View.GONE
                            requireView().bt_reset_card_detail.visibility = View.VISIBLE
                            // Posts "refresh_card_details" on the bus so that subscribers
                            // elsewhere can reload the card.
                            val message = Events.FragmentActivityMessage("refresh_card_details")
                            GlobalBus.getBus().post(message)

                            // A non-empty taskFor means the screen was opened for a specific task,
                            // so a dialog is shown whose OK leaves the screen.
                            if (taskFor.isNotEmpty()) {
                                showSuccessDialog(model.message)
                            } else {
                                KneebuUtils.showSnackBar(model.message, requireActivity())
                            }
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(model.message, activity)
                        }
                    }
                }, Consumer { e ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", e.toString())
                    // getString needs an attached fragment, so the message is skipped once the
                    // screen is gone.
                    if (isAdded) KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /*Show success alert dialog*/
    private fun showSuccessDialog(message: String?) {
        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle)
        val alertDialog = builder.create()
        alertDialog.setTitle(getString(R.string.kneebu))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        // The dialog cannot be cancelled, so the user must press OK, which calls onBackPressed and
        // leaves the screen.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, which -> requireActivity().onBackPressed() }
        alertDialog.show()
    }

    /*Check internet connectivity and call getCard detail api*/
    private fun callGetCcDetail() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            getCcDetail()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { model ->
                    if (model != null) {
                        if (model.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            if (!isAdded) return@Consumer
                            // The saved card is shown only by its last four digits; the expiry
                            // month and year go through the KneebuUtils format helpers before
                            // being put into month_year.
                            requireView().et_card_number.setText(getString(R.string.card_x, model.data.last4))
                            requireView().et_expire_date.setText(getString(R.string.month_year, KneebuUtils.changeMonthFormat(model.data.exp_month), Integer.valueOf(KneebuUtils.changeYearFormat(model.data.exp_year))))
                            requireView().et_card_number.isEnabled = false
                            requireView().et_expire_date.isEnabled = false
                            requireView().et_cvv.isEnabled = false
                            requireView().bt_save_payment.visibility = View.GONE
                            requireView().bt_reset_card_detail.visibility = View.VISIBLE
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(model.message, activity)
                        }
                    }
                }, Consumer { e ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", e.toString())
                    if (isAdded) KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /*Add card detail api*/
    private fun addCcDetail(token: String): Observable<AddCardModel> {
        // The request body holds only the Stripe token, under the key "cc_token".
        val map = HashMap<String, String>()
        map["cc_token"] = token
        return APIServices().apiInterface.addccdetail(map)
    }

    /*get card detail api*/
    private fun getCcDetail(): Observable<CardDetailModel> {
        val map = HashMap<String, String>()
        // The map stays empty, so this request carries no fields of its own.
        return APIServices().apiInterface.getccdetail(map)
    }
}
