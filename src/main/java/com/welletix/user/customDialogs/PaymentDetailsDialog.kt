/*
 * Builds a payment summary dialog from charges, tip, promo code and refund data, and passes the
 * amount to pay to a listener when a pay button is pressed. The constructor does nearly all the
 * work: it sets up the window, looks up every view, and formats each row with the logged-in user's
 * currency symbol, converting amounts when a local currency is stored. It also chooses between a
 * read-only receipt mode and an editable payment mode. Promo code pricing goes through
 * showDiscount, which also sets totalAmount, and typed tips go through calculateTotalAmount, which
 * only changes the displayed total. Callers construct the dialog, register a listener with
 * setOnItemClick before a pay button is pressed, then call showDialog.
 */
package com.welletix.user.customDialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.icu.text.DecimalFormat
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.utils.KneebuUtils
import java.math.BigDecimal
import java.util.Locale

/**
 * The constructor parameters are read only while init runs. Only the two charges, tip and
 * refund_amount are kept as fields, so promo, refund status and description values cannot be
 * rendered again after construction.
 */
class PaymentDetailsDialog(
    activity: Activity,
    context: Context,
    serviceCharge: String,
    otherCharge: String,
    tip: Float,
    promocode: String,
    promocode_type: String,
    promocode_value: Float,
    refund_status: String,
    refund_percentage: String,
    refund_amount: Float,
    isReceipt: Boolean,
    recurringType: String,
    showPaymentDescription: Boolean,
    description: String,
    promocodeAmountForUser: Double
) {

    val activity: Activity
    internal var context: Context
    private var serviceCharge: String
    private var otherCharge: String
    /**
     * Tip recorded with the payment; showDiscount reads this field, never the text typed into
     * etTip.
     */
    private var tip: Float = 0.toFloat()
    private var refund_amount: Float = 0.toFloat()

    /**
     * Starts empty and is filled from preferences during init. When TextUtils.isEmpty is true, the
     * constructor shows unconverted amounts; otherwise it converts them through
     * KneebuUtils.getTheLocalCurrencyValue, which showDiscount calls for its final amount in every
     * case.
     */
    private var localCurrency: String

    /**
     * Assigned once in init and never cleared in this class, so the force-unwraps below and in
     * showDialog rely on that single assignment.
     */
    private var dialog: Dialog? = null

    //Txt views..
    private lateinit var txtTitle: AppCompatTextView
    private lateinit var txtServiceCharge: AppCompatTextView
    private lateinit var txtOtherCharge: AppCompatTextView
    private lateinit var txtPromoCode: AppCompatTextView
    private lateinit var txtPromoCodeDiscount: AppCompatTextView
    private lateinit var txtTip: AppCompatTextView
    private lateinit var txtShowTip: AppCompatTextView
    private lateinit var txtRefundAmt: AppCompatTextView
    private lateinit var txtFinalAmt: AppCompatTextView

    //Lin Lays..
    private lateinit var llPromocode: LinearLayout
    private lateinit var llPromocodeDiscount: LinearLayout
    private lateinit var llTipAfterPayment: LinearLayout
    private lateinit var llTip: LinearLayout
    private lateinit var llRefund: LinearLayout
    private lateinit var llDescription: LinearLayout

    //Txt views..
    private lateinit var tvServiceCharge: AppCompatTextView
    private lateinit var tvOtherCharge: AppCompatTextView
    private lateinit var tvPromocode: AppCompatTextView
    private lateinit var tvPromocodeDiscount: AppCompatTextView
    private lateinit var tvTip: AppCompatTextView
    private lateinit var tvRefundAmount: AppCompatTextView
    private lateinit var tvFinalAmount: AppCompatTextView

    private lateinit var txtShowPaymentDesc: AppCompatTextView
    private lateinit var txtAfterPayDescWithoutBg: AppCompatTextView
    private lateinit var etTip: AppCompatEditText
    private lateinit var txtDescTitle: AppCompatTextView
    private lateinit var tvConfirm: AppCompatTextView
    private lateinit var tvPayByCard: AppCompatTextView

    //Image view..
    private lateinit var ivCancel: AppCompatImageView

    /**
     * Stays null until setOnItemClick is called; the shared pay handler then skips the callback.
     */
    private var onItemClick: OnItemClick? = null

    /**
     * Set by the constructor branches or by showDiscount, then read by calculateTotalAmount and
     * the pay handler. It holds the charges before the typed tip, except in the receipt case with
     * no promo code and "non_recurring", which folds in the stored tip.
     */
    private var totalAmount: Float = 0.toFloat()

    init {
        this.activity = activity
        this.context = context
        this.serviceCharge = serviceCharge
        this.otherCharge = otherCharge
        this.tip = tip
        this.refund_amount = refund_amount
        localCurrency = ""

        // DialogSlideAnim supplies the dialog's theme; every view lookup below depends on the
        // layout set a few lines further down.
        dialog = Dialog(this.context, R.style.DialogSlideAnim)

        // requestWindowFeature must run before setContentView, or Android throws when the content
        // has already been added.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Keeps the keyboard closed when the dialog opens, even though etTip can take focus in
        // payment mode.
        dialog!!.window!!.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog_payment_details)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setGravity(Gravity.CENTER)
        // The width fills the screen and the height wraps the layout; the transparent background
        // lets the layout's own shape show.
        dialog!!.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // Supplies currency_symbol for every amount row; showDiscount and calculateTotalAmount
        // read it again from preferences.
        val model = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        //Init txt views..
        txtTitle = dialog!!.findViewById<View>(R.id.txt_title) as AppCompatTextView
        txtServiceCharge = dialog!!.findViewById<View>(R.id.txt_service_charge) as AppCompatTextView
        txtOtherCharge = dialog!!.findViewById<View>(R.id.txt_other_charge) as AppCompatTextView
        txtPromoCode = dialog!!.findViewById<View>(R.id.txt_promo_code) as AppCompatTextView
        txtPromoCodeDiscount = dialog!!.findViewById<View>(R.id.txt_promo_code_discount) as AppCompatTextView
        txtTip = dialog!!.findViewById<View>(R.id.txt_tip) as AppCompatTextView
        txtShowTip = dialog!!.findViewById<View>(R.id.txt_show_tip) as AppCompatTextView
        txtRefundAmt = dialog!!.findViewById<View>(R.id.txt_refunded_amt) as AppCompatTextView
        txtFinalAmt = dialog!!.findViewById<View>(R.id.txt_final_amt) as AppCompatTextView
        //Setting texts..
        txtTitle.text = this.context.getString(R.string.payment_summary)
        txtServiceCharge.text = this.context.getString(R.string.service_charge)

        txtOtherCharge.text = this.context.getString(R.string.other_charge)

        txtPromoCode.text = this.context.getString(R.string.promo_code)


        txtPromoCodeDiscount.text = this.context.getString(R.string.promocode_discount)


        txtTip.text = this.context.getString(R.string.tip)


        txtShowTip.text = this.context.getString(R.string.tip)


        txtRefundAmt.text = this.context.getString(R.string.refunded_amount)


        txtFinalAmt.text = this.context.getString(R.string.final_amount)


        llPromocode = dialog!!.findViewById<View>(R.id.ll_promocode) as LinearLayout
        llPromocodeDiscount = dialog!!.findViewById<View>(R.id.ll_promocode_discount) as LinearLayout
        llTipAfterPayment = dialog!!.findViewById<View>(R.id.ll_tip_after_payment) as LinearLayout
        llTip = dialog!!.findViewById<View>(R.id.ll_tip) as LinearLayout
        llRefund = dialog!!.findViewById<View>(R.id.ll_refund) as LinearLayout
        llDescription = dialog!!.findViewById<View>(R.id.ll_description) as LinearLayout


        tvServiceCharge = dialog!!.findViewById<View>(R.id.tv_service_charge) as AppCompatTextView
        tvOtherCharge = dialog!!.findViewById<View>(R.id.tv_other_charge) as AppCompatTextView
        tvPromocode = dialog!!.findViewById<View>(R.id.tv_promocode) as AppCompatTextView
        tvPromocodeDiscount = dialog!!.findViewById<View>(R.id.tv_promocode_discount) as AppCompatTextView
        tvTip = dialog!!.findViewById<View>(R.id.tv_tip) as AppCompatTextView
        tvRefundAmount = dialog!!.findViewById<View>(R.id.tv_refund_amount) as AppCompatTextView
        tvFinalAmount = dialog!!.findViewById<View>(R.id.tv_final_amount) as AppCompatTextView
        txtShowPaymentDesc = dialog!!.findViewById<View>(R.id.txt_after_payment_description) as AppCompatTextView
        txtAfterPayDescWithoutBg = dialog!!.findViewById<View>(R.id.txt_after_pay_desc_without_bg) as AppCompatTextView
        etTip = dialog!!.findViewById<View>(R.id.et_tip) as AppCompatEditText
        //Set the desc title as in translation
        txtDescTitle = dialog!!.findViewById<View>(R.id.txt_description_title) as AppCompatTextView
        txtDescTitle.text = this.context.getString(R.string.description)

        tvConfirm = dialog!!.findViewById<View>(R.id.tv_confirm) as AppCompatTextView
        tvConfirm.text = this.context.getString(R.string.confirm)
        tvPayByCard = dialog!!.findViewById<View>(R.id.tv_pay_by_card) as AppCompatTextView

        ivCancel = dialog!!.findViewById<View>(R.id.iv_cancel) as AppCompatImageView

        // Read only after all views are found, and used below to choose between raw and converted
        // display.
        localCurrency = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)

        // Example: with no local currency, a service charge of "40" shows getInDecimalPoint(40.0)
        // after the symbol, while otherCharge is shown as the given string.
        if (TextUtils.isEmpty(localCurrency)) {
            tvServiceCharge.text = this.context.getString(
                R.string.dollar_price,
                model.currency_symbol,
                KneebuUtils.getInDecimalPoint(serviceCharge.toDouble())
            )
            tvOtherCharge.text = this.context.getString(
                R.string.dollar_price,
                model.currency_symbol,
                this.otherCharge
            )
        } else {
            tvServiceCharge.text = this.context.getString(
                R.string.dollar_price,
                model.currency_symbol,
                KneebuUtils.getInDecimalPoint(
                    KneebuUtils.getTheLocalCurrencyValue(
                        serviceCharge.toDouble(),
                        localCurrency
                    )
                )
            )
            tvOtherCharge.text = this.context.getString(
                R.string.dollar_price,
                model.currency_symbol,
                KneebuUtils.getInDecimalPoint(
                    KneebuUtils.getTheLocalCurrencyValue(
                        this.otherCharge.toDouble(),
                        localCurrency
                    )
                )
            )
        }

        // Lets a long description scroll inside its text view instead of stretching the dialog.
        txtShowPaymentDesc.movementMethod = ScrollingMovementMethod()


        // Closing through the icon dismisses without calling either listener method.
        ivCancel.setOnClickListener {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }

        // Receipt mode shows a finished payment: the tip is fixed, pay buttons are hidden and
        // refund rows may appear.
        if (isReceipt) {
            etTip.isEnabled = false
            // setText runs before the TextWatcher is attached at the end of init, so this value
            // does not trigger calculateTotalAmount.
            etTip.setText(tip.toString() + "")
            val localCurrencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
            if (TextUtils.isEmpty(localCurrencyValue)) {
                tvTip.text = this.context.getString(
                    R.string.dollar_price,
                    model.currency_symbol,
                    KneebuUtils.getInDecimalPoint(tip.toDouble())
                )
            } else {
                tvTip.text = this.context.getString(
                    R.string.dollar_price,
                    model.currency_symbol,
                    KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(
                            tip.toDouble(),
                            localCurrencyValue
                        )
                    )
                )
            }
            // With both pay buttons gone, the shared pay handler cannot be reached from a receipt.
            tvConfirm.visibility = View.GONE
            tvPayByCard.visibility = View.GONE

            // The read-only tip row replaces the editable one.
            llTipAfterPayment.visibility = View.VISIBLE
            llTip.visibility = View.GONE


            // An empty description puts a dash in the plain view and hides the scrolling one;
            // otherwise the scrolling view holds the text.
            if (showPaymentDescription) {
                txtShowPaymentDesc.visibility = View.VISIBLE
                llDescription.visibility = View.VISIBLE
                if (description.isEmpty()) {
                    txtAfterPayDescWithoutBg.visibility = View.VISIBLE
                    txtShowPaymentDesc.visibility = View.GONE
                    txtAfterPayDescWithoutBg.text = "-"

                } else {
                    txtAfterPayDescWithoutBg.visibility = View.GONE
                    txtShowPaymentDesc.visibility = View.VISIBLE
                    txtShowPaymentDesc.text = description
                }
            } else {
                // When the description is not to be shown, both views are hidden, but the text is
                // still stored in the scrolling view.
                txtShowPaymentDesc.visibility = View.GONE
                llDescription.visibility = View.GONE
                txtShowPaymentDesc.text = description
            }


            // refund_status is compared with a string resource, so the match uses the translation
            // for the device's current locale.
            if (refund_status == this.context.getString(R.string.paid)) {

                llRefund.visibility = View.VISIBLE

                // This text is always replaced by one of the two branches that follow.
                tvRefundAmount.text = this.context.getString(
                    R.string.dollar_price,
                    model.currency_symbol,
                    String.format("%.2f", this.refund_amount) + " (" + refund_percentage + "%)"
                )

                val refundCurrencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
                if (TextUtils.isEmpty(refundCurrencyValue)) {
                    // Example: refund 12.5 with percentage "25" passes "12.50 (25%)" as the
                    // amount, formatted in the default locale.
                    tvRefundAmount.text = this.context.getString(
                        R.string.dollar_price,
                        model.currency_symbol,
                        String.format("%.2f", this.refund_amount) + " (" + refund_percentage + "%)"
                    )
                } else {
                    // The converted form shows only the amount, without the percentage.
                    tvRefundAmount.text = this.context.getString(
                        R.string.dollar_price,
                        model.currency_symbol, KneebuUtils.getInDecimalPoint(
                            KneebuUtils.getTheLocalCurrencyValue(
                                this.refund_amount.toDouble(),
                                refundCurrencyValue
                            )
                        )
                    )
                }
            } else {
                llRefund.visibility = View.GONE
            }


            // Without a promo code, the row layout depends on recurringType.
            if (promocode.isEmpty()) {

                // Only the exact literal "non_recurring" takes this path; any other value is
                // routed to showDiscount.
                if (recurringType == "non_recurring") {

                    llPromocode.visibility = View.GONE
                    llPromocodeDiscount.visibility = View.GONE

                    // Example: other 5, service 40, tip 3, refund 8 gives 5 + 40 + 3 − 8 = 40.0. A
                    // tip of zero or less is left out.
                    totalAmount =
                            if (this@PaymentDetailsDialog.tip > 0) {
                                (this.otherCharge.toFloat() + this.serviceCharge.toFloat() + this@PaymentDetailsDialog.tip) - this@PaymentDetailsDialog.refund_amount
                            } else {
                                (this.otherCharge.toFloat() + this.serviceCharge.toFloat()) - this@PaymentDetailsDialog.refund_amount
                            }
                    // localCurrencyValue is the preference read at the start of the receipt
                    // branch. The converted total uses the rate_per_Hour resource rather than
                    // dollar_price.
                    if (TextUtils.isEmpty(localCurrencyValue)) {

                        tvFinalAmount.text = this.context.getString(
                            R.string.dollar_price,
                            model.currency_symbol,
                            String.format("%.2f", totalAmount)
                        )

                    } else
                        tvFinalAmount.text = this.context.getString(
                            R.string.rate_per_Hour,
                            model.currency_symbol, KneebuUtils.getInDecimalPoint(
                                KneebuUtils.getTheLocalCurrencyValue(
                                    totalAmount.toDouble(),
                                    localCurrencyValue
                                )
                            )
                        )
                } else {

                    // The promo code row is hidden, but the discount row is shown, priced from
                    // promocodeAmountForUser instead of promocode_value.
                    llPromocode.visibility = View.GONE
                    llPromocodeDiscount.visibility = View.VISIBLE

                    tvPromocode.text = promocode
                    // The Double is narrowed to Float before it is passed on.
                    showDiscount(promocode_type, promocodeAmountForUser.toFloat())

                }

            } else {
                // With a promo code, both the code and its discount are shown, and showDiscount
                // sets the final amount and totalAmount.
                llPromocode.visibility = View.VISIBLE
                llPromocodeDiscount.visibility = View.VISIBLE

                tvPromocode.text = promocode

                showDiscount(promocode_type, promocode_value)
            }


        } else {


            // Payment mode: the description follows the same rules as a receipt, and the tip stays
            // editable.
            if (showPaymentDescription) {
                txtShowPaymentDesc.visibility = View.VISIBLE
                llDescription.visibility = View.VISIBLE
                // Check for is description empty
                if (description.isEmpty()) {
                    txtAfterPayDescWithoutBg.visibility = View.VISIBLE
                    txtShowPaymentDesc.visibility = View.GONE
                    txtAfterPayDescWithoutBg.text = "-"

                } else {
                    txtAfterPayDescWithoutBg.visibility = View.GONE
                    txtShowPaymentDesc.visibility = View.VISIBLE
                    txtShowPaymentDesc.text = description
                }

            } else {
                txtShowPaymentDesc.visibility = View.GONE
                llDescription.visibility = View.GONE
                txtShowPaymentDesc.text = description
            }
            // The editable tip row is shown here, so typed tips reach calculateTotalAmount through
            // the watcher below.
            llTipAfterPayment.visibility = View.GONE
            llTip.visibility = View.VISIBLE

            if (promocode.isEmpty()) {
                llPromocode.visibility = View.GONE
                llPromocodeDiscount.visibility = View.GONE

                // The total excludes any tip; for example, 5 + 40 = 45.0, and typed tips are added
                // only to the display.
                totalAmount = this.otherCharge.toFloat() + this.serviceCharge.toFloat()
                // Uses the field localCurrency, read earlier in init, rather than a fresh
                // preference read.
                if (TextUtils.isEmpty(localCurrency)) {

                    tvFinalAmount.text = this.context.getString(
                        R.string.dollar_price,
                        model.currency_symbol,
                        String.format("%.2f", totalAmount)
                    )

                } else
                    tvFinalAmount.text = this.context.getString(
                        R.string.rate_per_Hour,
                        model.currency_symbol, KneebuUtils.getInDecimalPoint(
                            KneebuUtils.getTheLocalCurrencyValue(
                                totalAmount.toDouble(),
                                localCurrency
                            )
                        )
                    )


            } else {
                // A promo code in payment mode is priced through showDiscount with
                // promocode_value.
                llPromocode.visibility = View.VISIBLE
                llPromocodeDiscount.visibility = View.VISIBLE

                tvPromocode.text = promocode
                showDiscount(promocode_type, promocode_value)
            }
        }
        // Attached after every branch, so totalAmount is already set when the first tip edit
        // arrives.
        etTip.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) { // Not Implemented
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) { // Not Implemented

            }

            // Any non-empty text that BigDecimal can parse is passed on as typed. Empty or
            // unparsable text, such as "." or "-", recomputes with "0", so the display falls back
            // to the total without a tip.
            override fun afterTextChanged(s: Editable?) {
                if ((etTip.text.toString()!!.length > 0) && etTip.text.toString()!! != "") {
                    val isNumeric = try {
                        BigDecimal(etTip.text.toString()!!)
                        true
                    } catch (e: Exception) {
                        false
                    }
                    if (isNumeric)
                        calculateTotalAmount(etTip.text.toString()!!)
                    else {
                        calculateTotalAmount("0")
                    }
                } else {
                    calculateTotalAmount("0")
                }
            }
        })

        // Both logs record values at the end of construction, before any tip edit.
        Log.d("Final Amount : ", tvFinalAmount.text.toString())
        Log.d("Tip : ", etTip.text.toString())
        // The dialog is dismissed before the callback, and the callback is skipped if no listener
        // was set. Confirm pays with PayPal, tv_pay_by_card with a card.
        val onPay = View.OnClickListener { clicked ->
            if (dialog != null) {
                dialog!!.dismiss()
            }

            // Only empty text and a lone dot fall back to "0"; any other trimmed text is passed to
            // the listener as typed.
            var tip = "0"
            if (etTip.text.toString()!!.trim().length != 0 && etTip.text.toString()!!.trim() != ".") {
                tip = etTip.text.toString()!!.trim()
            }

            // String.format uses the default locale, so a comma decimal separator is swapped for a
            // dot. Example: 45.5 in such a locale formats as "45,50" and is sent as "45.50".
            var finalamt = String.format("%.2f", totalAmount)
            if (finalamt.contains(",")) {
                finalamt = finalamt.replace(",", ".")
            }
            // The card button calls buttonClick; any other click on this handler, which means the
            // confirm button, calls callPaypalPaymentClick.
            if (onItemClick != null && clicked.id == R.id.tv_pay_by_card) {
                onItemClick!!.buttonClick(finalamt, tip, "")
            } else if (onItemClick != null) {
                onItemClick!!.callPaypalPaymentClick(
                    finalamt,
                    tip, ""
                )
            }
        }
        // Both buttons share one handler, which tells them apart by view id.
        tvConfirm.setOnClickListener(onPay)
        tvPayByCard.setOnClickListener(onPay)
    }


    /**
     * Shows the discount row and final amount for a promo code and sets totalAmount. promocodeType
     * is compared with the localized percentage string, and any other value is treated as a fixed
     * amount.
     */
    private fun showDiscount(promocodeType: String, promocode_value: Float) {
        val model = KneebuApplication.getLoggedInUser(KneebuApplication.pref)

        if (promocodeType == this.context.getString(R.string.percentage)) {
            // This is a percentage of the service charge only, and other charges are never
            // discounted. For example, a service charge of 40 at 15 gives 40 / 100 * 15 = 6.00.
            // The discount is rounded to two decimals through String.format in Locale.US, so
            // Float.valueOf reads it whatever the device's decimal separator.
            var discountamount = java.lang.Float.valueOf(
                    String.format(
                            Locale.US,
                            "%.2f",
                            serviceCharge.toFloat() / 100 * promocode_value
                    )
            )

            // When a local currency is set, the discount is shown as its converted value. The
            // final amounts below convert the unconverted charges less the unconverted discount.
            var shownDiscount = discountamount
            // The converted discount is recomputed from the unrounded product, so it can differ
            // from a conversion of discountamount in the last digit.
            if (!TextUtils.isEmpty(localCurrency)) {
                shownDiscount = java.lang.Float.valueOf(
                        KneebuUtils.getInDecimalPoint(
                                KneebuUtils.getTheLocalCurrencyValue(
                                        ((serviceCharge.toFloat() / 100) * promocode_value).toDouble(),
                                        localCurrency
                                )
                        )
                )
            }
            // android.icu.text.DecimalFormat exists only from API 24 (N); older devices round by
            // hand and format with String.format.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val decim = DecimalFormat("0.00")
                tvPromocodeDiscount.text = this.context.getString(
                        R.string.dollar_price,
                        model.currency_symbol,
                        decim.format(shownDiscount) + " (" + promocode_value.toString() + "%)"
                )
            } else {
                tvPromocodeDiscount.text = this.context.getString(
                        R.string.dollar_price,
                        model.currency_symbol,
                        String.format(
                                "%.2f",
                                (Math.round(shownDiscount.toDouble() * 100) / 100.0)
                        ) + " (" + promocode_value.toString() + "%)"
                )
            }

            // Example: service 40, other 5, discount 6, tip 3, refund 0 gives 3 + 40 + 5 − 6 − 0 =
            // 42 before conversion; with no tip it is 39.
            if (this@PaymentDetailsDialog.tip > 0) {
                tvFinalAmount.text = this.context.getString(
                        R.string.dollar_price,
                        model.currency_symbol, KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(
                                (this@PaymentDetailsDialog.tip + serviceCharge.toFloat() + otherCharge.toFloat() - discountamount - this@PaymentDetailsDialog.refund_amount).toDouble(),
                                localCurrency
                        )
                )
                )
            } else {
                tvFinalAmount.text = this.context.getString(
                        R.string.dollar_price,
                        model.currency_symbol,
                        KneebuUtils.getInDecimalPoint(
                                KneebuUtils.getTheLocalCurrencyValue(
                                        (serviceCharge.toFloat() + otherCharge.toFloat() - discountamount - this@PaymentDetailsDialog.refund_amount).toDouble(),
                                        localCurrency
                                )
                        )
                )
            }
            // The stored total leaves out the tip but subtracts the refund: 40 + 5 − 6 − 0 = 39.
            totalAmount =
                    (serviceCharge.toFloat() + otherCharge.toFloat()) - discountamount - this@PaymentDetailsDialog.refund_amount
        } else {
            // A fixed discount of at least the service charge wipes the service charge out.
            // Example: value 50 against "40" shows the discount as the string "40" and leaves only
            // the other charge, plus any tip.
            if (promocode_value >= serviceCharge.toFloat()) {
                tvPromocodeDiscount.text = this.context.getString(
                        R.string.dollar_price,
                        model.currency_symbol,
                        serviceCharge.toString() + ""
                )

                // tip here resolves to the field, because showDiscount has no parameter of that
                // name.
                if (tip > 0) {
                    tvFinalAmount.text = this.context.getString(
                            R.string.dollar_price,
                            model.currency_symbol,
                            KneebuUtils.getInDecimalPoint(
                                    KneebuUtils.getTheLocalCurrencyValue(
                                            tip.toDouble() + otherCharge.toDouble(),
                                            localCurrency
                                    )
                            )
                    )
                } else {
                    tvFinalAmount.text = this.context.getString(
                            R.string.dollar_price,
                            model.currency_symbol,
                            KneebuUtils.getInDecimalPoint(
                                    KneebuUtils.getTheLocalCurrencyValue(
                                            otherCharge.toDouble(),
                                            localCurrency
                                    )
                            )
                    )
                }
                // Only the other charge remains to be paid, and the refund is not subtracted here.
                totalAmount = this.otherCharge.toFloat()
            } else {
                // Float.toString is used, so 10f shows as "10.0" without a currency format.
                tvPromocodeDiscount.text = this.context.getString(
                        R.string.dollar_price,
                        model.currency_symbol,
                        promocode_value.toString() + ""
                )

                // Example: service 40, value 10, other 5, tip 3, refund 0 gives 40 − 10 + 5 + 3 =
                // 38 before conversion.
                if (tip > 0) {
                    tvFinalAmount.text = this.context.getString(
                            R.string.dollar_price,
                            model.currency_symbol, KneebuUtils.getInDecimalPoint(
                            KneebuUtils.getTheLocalCurrencyValue(
                                    (serviceCharge.toFloat() - promocode_value + otherCharge.toFloat() + tip - this@PaymentDetailsDialog.refund_amount).toDouble(),
                                    localCurrency
                            )
                    )
                    )
                } else {
                    // This unconverted text is replaced by the converted one set right after it.
                    tvFinalAmount.text = this.context.getString(
                            R.string.dollar_price,
                            model.currency_symbol,
                            String.format(
                                    "%.2f",
                                    serviceCharge.toFloat() - promocode_value + otherCharge.toFloat() - this@PaymentDetailsDialog.refund_amount
                            )
                    )

                    tvFinalAmount.text = this.context.getString(
                            R.string.dollar_price,
                            model.currency_symbol,
                            KneebuUtils.getInDecimalPoint(
                                    KneebuUtils.getTheLocalCurrencyValue(
                                            (serviceCharge.toFloat() - promocode_value + otherCharge.toFloat() - this@PaymentDetailsDialog.refund_amount).toDouble(),
                                            localCurrency
                                    )
                            )
                    )
                }
                // Stores the discounted charges without tip or refund: 40 − 10 + 5 = 35.
                totalAmount =
                        (serviceCharge.toFloat() - promocode_value + otherCharge.toFloat()).toFloat()
            }
        }

    }

    // Shows the total plus the entered tip; the stored total stays without tip
    private fun calculateTotalAmount(tipAmount: String) {
        val model = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        val localCurrencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
        // Re-reads the local currency from preferences rather than using the field.
        if (TextUtils.isEmpty(localCurrencyValue)) {
            // Example: a total of 45 with tip "5" shows "50.00"; the tip is parsed again with
            // Float.valueOf.
            val amountWithTip = totalAmount + java.lang.Float.valueOf(tipAmount)
            tvFinalAmount.text = this.context.getString(
                R.string.dollar_price,
                model.currency_symbol,
                String.format("%.2f", amountWithTip)
            )
        } else {
            // Only totalAmount is converted; the typed tip is added unconverted, as a
            // local-currency amount.
            val currAmt = KneebuUtils.getInDecimalPoint(
                KneebuUtils.getTheLocalCurrencyValue(
                    totalAmount.toDouble(),
                    localCurrencyValue
                ) + tipAmount.toDouble()
            )
            tvFinalAmount.text = this.context.getString(
                R.string.dollar_price,
                model.currency_symbol,
                currAmt
            )
        }

    }

    val isDialogShow: Boolean
        get() = dialog!!.isShowing

    /**
     * The constructor has already filled every view, so showing is the only step left. The
     * listener only needs to be set before a pay button is pressed.
     */
    fun showDialog() {
        dialog!!.show()
    }

    /**
     * Replaces any earlier listener; the pay handler reads whichever listener is stored when a
     * button is clicked.
     */
    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }


    /**
     * The description argument is always empty.
     */
    interface OnItemClick {
        /**
         * Called for the card button. finalAmount is totalAmount with two decimals and a dot
         * separator, and tip is the trimmed tip text or "0".
         */
        fun buttonClick(finalAmount: String, tip: String, paymentDescription: String)
        /**
         * Called for the confirm button, with the same amount and tip arguments as buttonClick.
         */
        fun callPaypalPaymentClick(finalAmount: String, tip: String, paymentDescription: String)
    }
}
