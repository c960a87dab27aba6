/*
 * Collects a card number, expiry and CVC, has Stripe turn them into a token, registers that token
 * with the server and then, unless the request is recurring, confirms payment for the request.
 * Request, provider, category, amount and tip arrive in the fragment arguments during
 * onViewCreated and are kept in fields that the later network calls read. A button click runs
 * validation, onClickSomething, generateToken, callAddccDetail and then callConfirmPayment. Each
 * step starts the next only from its own success callback, so a failure at any step ends the chain
 * with a message. After the server confirms, alertSuccess waits for OK before openAfterPayment
 * replaces this screen with AfterPaymentFragment.
 */
package com.welletix.user.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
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
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.base.AsteriskPasswordTransformationMethod
import com.welletix.user.models.AddCardModel
import com.welletix.user.models.CommonModel
import com.welletix.user.models.SignUpModelData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.FourDigitCardFormatWatcher
import com.welletix.user.utils.KneebuUtils
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

/*Fragment used to add a card through Stripe and pay for the request*/
class AddCardAndPayFragment : BaseFragment() {

    /**
     * These fields are filled in onViewCreated. requestId, promocodeId, totalAmount and tip form
     * the confirm-payment call, and categoryId, providerId, categoryName and requestId are handed
     * on to AfterPaymentFragment.
     */
    private var requestId = 0
    private var providerId = 0
    private var categoryId = 0
    private var totalAmount = 0f
    private var categoryName = ""
    /**
     * This is the logged-in user. Its stripe_cust_id is overwritten once the card is saved, and
     * the user is then stored again.
     */
    private lateinit var userData: SignUpModelData
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * This value comes from the logged-in user rather than from the arguments, and it is sent
     * unchanged to confirmPayment.
     */
    private var promocodeId: Int = 0
    private var tip: Float = 0f
    private var serviceStartTime: Long = 0
    private var totalTimeInMiliSeconds: Long = 0
    private var currentServerTimestamp: Long = 0
    /**
     * Only the exact value "recurring" finishes the activity after the card is saved. Any other
     * value, including the empty default, goes on to confirm payment.
     */
    private var recurringType: String = ""
    private var paymentDescription: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment_method, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.payment_method)
        // This is the preferences object passed to KneebuApplication.loginUser when the updated
        // user is saved.
        sharedPreferences = requireActivity().getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // The !! makes the screen fail at once if no user is logged in.
        userData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)!!
        promocodeId = userData.promocode_id
        categoryId = requireArguments().getInt("cat_id")
        // Missing argument keys fall back to 0, 0f or an empty string, so these calls never throw
        // for an absent key.
        requestId = requireArguments().getInt("request_id")
        providerId = requireArguments().getInt("provider_id")
        categoryName = requireArguments().getString("cat_name", "")!!
        totalAmount = requireArguments().getFloat("total_amount", 0f)
        tip = requireArguments().getFloat("tip", 0f)
        serviceStartTime = requireArguments().getLong("serviceStartTime",0)
        totalTimeInMiliSeconds = requireArguments().getLong("totalTimeInMls",0)
        currentServerTimestamp = requireArguments().getLong("currentServerTS",0)
        recurringType = requireArguments().getString("recurring_type", "")
        paymentDescription =
            requireArguments().getString("send_payment_description", "")
        // The CVC field shows asterisks instead of digits.
        requireView().findViewById<AppCompatEditText>(R.id.et_cvv).transformationMethod =
            AsteriskPasswordTransformationMethod()
        requireView().findViewById<AppCompatEditText>(R.id.et_card_number)
            .addTextChangedListener(FourDigitCardFormatWatcher())
        // Only the card number field has copy and paste turned off.
        disableCopyPaste(requireView().findViewById<AppCompatEditText>(R.id.et_card_number))
        requireView().findViewById<AppCompatEditText>(R.id.et_expire_date)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // flag ends true only for an accepted state. Any other text, such as a single
                    // digit or three characters, shows the date error while the user is still
                    // typing.
                    var flag = false
                    // before == 0 means characters were added, so deleting back to two characters
                    // does not add the slash again.
                    if (s.toString().length == 2 && before == 0) {
                        // Only months 01 to 12 get the slash appended; "00", "13" or "1/" stay as
                        // typed and fall through to the error below.
                        if ((s.toString().toIntOrNull() ?: 0) in 1..12) {
                            // setText calls this watcher again, synchronously, with three
                            // characters, and that inner call sets the error. The outer call then
                            // continues with flag true and clears it. For example, typing "08"
                            // ends as "08/" with no error shown.
                            val test = s.toString() + "/"
                            requireView().findViewById<AppCompatEditText>(R.id.et_expire_date)
                                .setText(test)
                            requireView().findViewById<AppCompatEditText>(R.id.et_expire_date).setSelection(
                                test.length
                            )
                            flag = true
                        }
                    } else if (s.toString().length == 5 && before == 0) {
                        // This compares the two-digit year typed after the slash with the current
                        // year modulo 100. If the current year ends in 25, then "08/24" shows the
                        // error while "08/25" clears it. The month is not compared here.
                        val second = s.substring(3)
                        val currYear =
                            Calendar.getInstance().get(Calendar.YEAR) % 100
                        if (second.toInt() >= currYear) {
                            flag = true
                        }
                    } else if (s.toString().length == 5) {
                        flag = true
                    }
                    if (!flag) {
                        requireView().findViewById<AppCompatEditText>(R.id.et_expire_date).error =
                            getString(R.string.enter_valid_date_mm_yy)
                    } else requireView().findViewById<AppCompatEditText>(R.id.et_expire_date).error =
                        null
                }

                override fun afterTextChanged(s: Editable) {

                }
            })

        requireView().findViewById<AppCompatButton>(R.id.bt_save_payment).text = getString(R.string.add_card_and_pay_now)

        requireView().findViewById<AppCompatButton>(R.id.bt_save_payment)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (validation()) {
                        // Splits "MM/YY" into [MM, YY]; validation() has already required at least
                        // five characters, but with no slash there is one part and the date is
                        // refused below.
                        val expire =
                            requireView().findViewById<AppCompatEditText>(R.id.et_expire_date).text.toString()
                                .trim()
                                .split("/".toRegex())
                                .dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        KneebuUtils.hideKeyboard(
                            requireActivity(),
                            requireView().findViewById<AppCompatButton>(R.id.bt_save_payment)
                        )
                        try {
                            // Month and year are passed as typed, so "08/27" gives month 8 and
                            // year 27. Card's validateCard then judges the whole card before any
                            // network call is made.
                            onClickSomething(
                                requireView().findViewById<AppCompatEditText>(R.id.et_card_number).text.toString()
                                    .trim(),
                                expire[0].toInt(),
                                expire[1].toInt(),
                                requireView().findViewById<AppCompatEditText>(R.id.et_cvv).text.toString()
                            )
                        } catch (e: ArrayIndexOutOfBoundsException) {
                            // This also covers an expiry of five or more characters with no slash,
                            // which splits into a single part.
                            KneebuUtils.showSnackBar(getString(R.string.enter_valid_date_mm_yy), requireActivity())
                        }
                    }
                }

            })
    }

    /**
     * Checks the fields in order and stops at the first failure, showing that field's message.
     * Only presence and the expiry length are checked here; the card number format and the date
     * value are left to validateCard.
     */
    private fun validation(): Boolean {
        if (requireView().findViewById<AppCompatEditText>(R.id.et_card_number).text.toString().isEmpty()) {
            KneebuUtils.showSnackBar(getString(R.string.enter_valid_card_number), requireActivity())
            return false
        } else if (requireView().findViewById<AppCompatEditText>(R.id.et_expire_date).text.toString().isEmpty()) {
            KneebuUtils.showSnackBar(getString(R.string.enter_valid_date_mm_yy), requireActivity())
            return false
        } else if (requireView().findViewById<AppCompatEditText>(R.id.et_expire_date).text.toString().length < 5) {
            KneebuUtils.showSnackBar(getString(R.string.enter_valid_date_mm_yy), requireActivity())
            return false
        } else if (requireView().findViewById<AppCompatEditText>(R.id.et_cvv).text.toString().isEmpty()) {
            KneebuUtils.showSnackBar(getString(R.string.enter_cvv), requireActivity())
            return false
        }
        return true
    }


    private fun onClickSomething(
        cardNum: String,
        month: Int,
        year: Int,
        cvc: String
    ) {
        // When validateCard rejects the card, only a message is shown and no token is requested.
        val card: Card = Card(cardNum, month, year, cvc)
        if (!card.validateCard()) {
            // Show errors
            KneebuUtils.showSnackBar(getString(R.string.invalid_card_details), requireActivity())
        } else {
            generateToken(card)
        }
    }

    private fun generateToken(card: Card) {
        // A new Stripe client is built for each attempt from the publishable key resource.
        val stripe = Stripe(requireActivity(), getString(R.string.stripe_publish_key))
        // This dialog is dismissed in both token callbacks below.
        KneebuUtils.showProgressDialog(requireActivity(), true)
        stripe.createToken(
            card,
            object : TokenCallback {
                override fun onSuccess(token: Token?) {
                    KneebuUtils.dismissProgressDialog()
                    // A null token, or a screen left meanwhile, dismisses the progress dialog and
                    // shows nothing else.
                    if (token != null && isAdded) {
                        Log.d("token", token.id.toString())
                        // The token id, not the card details, is what the server receives in the
                        // next step.
                        callAddccDetail(token.id.toString())
                    }
                }

                override fun onError(error: Exception?) {
                    KneebuUtils.dismissProgressDialog()
                    // The text of the exception itself is shown to the user.
                    KneebuUtils.showSnackBar(error.toString(), activity)
                }
            }

        )
    }

    /**
     * Returning false from onCreateActionMode stops the selection toolbar from appearing. Turning
     * off long click and selectability removes the other ways to start selection.
     */
    private fun disableCopyPaste(textView: TextView) {
        // Disable the text selection action mode
        textView.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean {
                return false
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode?) {

            }
        }
        textView.isLongClickable = false
        textView.setTextIsSelectable(false)
    }

    private fun callAddccDetail(token: String) {
        // With no connection, the token just created is dropped and only a message is shown. A new
        // tap requests a fresh token.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            // The request runs on the io scheduler and results come back on the main thread, where
            // the views are updated.
            addCcDetail(token).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<AddCardModel> {
                    override fun accept(t: AddCardModel?) {
                        if (t != null) {
                            if (t.status == 200) {
                                // The server's customer id is copied into the cached user and
                                // saved, so anything that later reads the stored user sees the new
                                // card customer.
                                userData.stripe_cust_id = t.data.stripe_cust_id
                                KneebuApplication.loginUser(userData, sharedPreferences, true)
                                KneebuUtils.dismissProgressDialog()
                                // A screen left meanwhile has no form to update and no payment to
                                // go on with.
                                if (!isAdded) return
                                // This masks the number down to its last four digits. For example,
                                // "4242-4242-4242-4242" loses its dashes to become 16 digits, and
                                // substring(12, 16) gives "4242", which is placed into the card_x
                                // text.
                                requireView().findViewById<AppCompatEditText>(R.id.et_card_number).setText(
                                    getString(
                                        R.string.card_x, requireView().findViewById<AppCompatEditText>(
                                            R.id.et_card_number
                                        ).text.toString().replace("-", "").substring(
                                            requireView().findViewById<AppCompatEditText>(
                                                R.id.et_card_number
                                            ).text.toString().replace("-", "").length - 4,
                                            requireView().findViewById<AppCompatEditText>(
                                                R.id.et_card_number
                                            ).text.toString().replace("-", "").length
                                        )
                                    )
                                )
                                // Disabling the fields and hiding the button keeps the saved card
                                // from being submitted a second time.
                                requireView().findViewById<AppCompatEditText>(R.id.et_card_number).isEnabled =
                                    false
                                requireView().findViewById<AppCompatEditText>(R.id.et_expire_date).isEnabled =
                                    false
                                requireView().findViewById<AppCompatEditText>(R.id.et_cvv).isEnabled =
                                    false
                                requireView().findViewById<AppCompatButton>(R.id.bt_save_payment).visibility =
                                    View.GONE
                                // For a recurring request, the card is only saved and the hosting
                                // HomeActivity is closed; no payment is confirmed.
                                if (recurringType == "recurring") {
                                    (activity as HomeActivity).finish()
                                } else {
                                    callConfirmPayment()
                                }

                            } else {
                                // A reply other than 200 shows the server's message, and the chain
                                // stops before payment.
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(t.message, activity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(t: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", t.toString())
                        // The isAdded check guards getString, which needs an attached fragment.
                        if (isAdded) KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                    }
                })

        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * The request body holds only the Stripe token, under "cc_token".
     */
    private fun addCcDetail(token: String): Observable<AddCardModel> {
        val params: HashMap<String, String> = HashMap()
        params["cc_token"] = token
        return APIServices().apiInterface.addccdetail(params)
    }

    private fun callConfirmPayment() {
        // A second progress dialog is shown here, because the one from callAddccDetail was already
        // dismissed before this call.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            confirmPayment().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(t: CommonModel?) {
                        if (t != null) {
                            if (t.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // The success dialog appears only while the fragment is attached,
                                // because building it needs the activity.
                                if (isAdded) alertSuccess(t.message)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(t.message, activity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(t: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", t.toString())
                        if (isAdded) KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                    }
                })

        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * The card itself is not referenced here. This call is reached only after addccdetail returned
     * 200.
     */
    private fun confirmPayment(): Observable<CommonModel> {
        return APIServices().apiInterface.confirmPayment(
            promocodeId,
            totalAmount,
            tip,
            requestId
        )
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK leads to openAfterPayment.
     */
    private fun alertSuccess(message: String?) {
        val alertDialog: AlertDialog =
            AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.kneebu))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
            DialogInterface.OnClickListener { _, _ ->
                openAfterPayment()
            })
        alertDialog.show()
    }

    private fun openAfterPayment() {
        val bundle = Bundle()
        bundle.putInt("cat_id",categoryId)
        bundle.putInt("provider_id",providerId)
        bundle.putString("cat_name",categoryName)
        // request_id is handed on as text, although it arrived in this screen as an Int.
        bundle.putString("request_id",requestId.toString())
        val fragment = AfterPaymentFragment()
        fragment.arguments = bundle
        // popBackStack and the add transaction are both queued in this order, so the top
        // back-stack entry is popped before AfterPaymentFragment is added to frameContainer under
        // a new entry.
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(R.id.frameContainer, fragment)
            ?.addToBackStack(null)
            ?.commit()
    }
}
