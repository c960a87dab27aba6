// Stand-in for the PayPal Android SDK's PaymentConfirmation: the outcome of a stand-in PayPal
// payment; toJSONObject() gives {client{environment, paypal_sdk_version, platform, product_name},
// response{create_time, id, intent, state}, response_type}.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its only accessor is toJSONObject, building the JSON from the five parceled strings plus fixed
 * client fields; the real class also offers getters such as getEnvironment, getPayment and
 * getProofOfPayment.
 */
public class PaymentConfirmation implements Parcelable {
    private final String environment, paymentId, state, createTime, intent;

    PaymentConfirmation(String environment, String paymentId, String state, String createTime, String intent) {
        this.environment = environment;
        this.paymentId = paymentId;
        this.state = state;
        this.createTime = createTime;
        this.intent = intent;
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject()
                    .put("client", new JSONObject().put("environment", environment)
                            .put("paypal_sdk_version", "stand-in").put("platform", "Android")
                            .put("product_name", "PayPal-Android-SDK"))
                    .put("response", new JSONObject().put("create_time", createTime).put("id", paymentId)
                            .put("intent", intent).put("state", state))
                    .put("response_type", "payment");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(environment);
        out.writeString(paymentId);
        out.writeString(state);
        out.writeString(createTime);
        out.writeString(intent);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }
        @Override public PaymentConfirmation[] newArray(int size) { return new PaymentConfirmation[size]; }
    };
}
