// Stand-in for the PayPal Android SDK's PaymentActivity, for running the app without PayPal (billing):
// shows the payment (UI built in code, buttons tagged "pay" and "cancel"). A payment is never made
// here: "pay" answers RESULT_CANCELED unless a test has called setApprovePaymentsForTests(true),
// then RESULT_OK with an approved PaymentConfirmation under EXTRA_RESULT_CONFIRMATION.
// Missing/invalid payment or configuration: RESULT_EXTRAS_INVALID.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class PaymentActivity extends Activity {
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static volatile boolean approveForTests;

    /** Test hook only: true makes "pay" approve the payment. */
    public static void setApprovePaymentsForTests(boolean approve) {
        approveForTests = approve;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PayPalPayment payment = getIntent().getParcelableExtra(EXTRA_PAYMENT);
        PayPalConfiguration c = getIntent().getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION);
        final PayPalConfiguration config = c != null ? c : PayPalService.runningConfig;
        if (payment == null || !payment.isProcessable() || config == null) {
            setResult(RESULT_EXTRAS_INVALID);
            finish();
            return;
        }
        setResult(RESULT_CANCELED);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView info = new TextView(this);
        info.setText(payment.shortDescription + "\n" + payment.amount.toPlainString() + " " + payment.currencyCode);
        root.addView(info);
        Button pay = new Button(this);
        pay.setTag("pay");
        pay.setText("Pay with PayPal");
        pay.setOnClickListener(v -> {
            if (approveForTests) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                String id = "PAY-" + UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase(Locale.US);
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(
                        config.environment, id, "approved", f.format(new Date()), payment.paymentIntent)));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        });
        root.addView(pay);
        Button cancel = new Button(this);
        cancel.setTag("cancel");
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        root.addView(cancel);
        setContentView(root);
    }
}
