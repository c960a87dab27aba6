// Stand-in for the PayPal Android SDK's PayPalPayment: amount, currency, description, intent.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;
import java.math.BigDecimal;

/**
 * Holds only amount, currency code, description and intent, which isProcessable checks; the real
 * class also carries optional items, payment details and invoice number.
 */
public class PayPalPayment implements Parcelable {
    public static final String PAYMENT_INTENT_SALE = "sale";

    final BigDecimal amount;
    final String currencyCode;
    final String shortDescription;
    final String paymentIntent;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.paymentIntent = paymentIntent;
    }

    boolean isProcessable() {
        return amount != null && amount.signum() > 0 && currencyCode != null && currencyCode.length() == 3
                && shortDescription != null && !shortDescription.isEmpty() && paymentIntent != null;
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(amount == null ? null : amount.toPlainString());
        out.writeString(currencyCode);
        out.writeString(shortDescription);
        out.writeString(paymentIntent);
    }

    public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
        @Override public PayPalPayment createFromParcel(Parcel in) {
            String a = in.readString();
            return new PayPalPayment(a == null ? null : new BigDecimal(a), in.readString(), in.readString(), in.readString());
        }
        @Override public PayPalPayment[] newArray(int size) { return new PayPalPayment[size]; }
    };
}
