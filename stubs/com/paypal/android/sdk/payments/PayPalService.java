// Stand-in for the PayPal Android SDK's PayPalService, for running the app without PayPal: keeps
// the configuration it was started with; PaymentActivity uses it when its intent carries none.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {
    public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

    static volatile PayPalConfiguration runningConfig;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PayPalConfiguration c = intent == null ? null : intent.getParcelableExtra(EXTRA_PAYPAL_CONFIGURATION);
        if (c != null) runningConfig = c;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        runningConfig = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
