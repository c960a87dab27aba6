// Stand-in for the Stripe Android SDK's Stripe client, for running the app without Stripe (billing):
// createToken answers onError (no card is tokenized here) unless a test has called
// setTokensSucceedForTests(true); then a card that passes Card.validateCard() gets a "tok_<last4>_<month>_<year>" Token
// (the form the server stand-in reads a card from).
// Callbacks come on the main thread.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {
    private static volatile boolean succeedForTests;

    /** Test hook only: true lets createToken succeed for valid cards. */
    public static void setTokensSucceedForTests(boolean succeed) {
        succeedForTests = succeed;
    }

    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        final boolean succeed = succeedForTests;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (publishableKey == null || publishableKey.trim().isEmpty()) {
                callback.onError(new IllegalArgumentException("Invalid Publishable Key: a publishable key is required"));
            } else if (card == null || !card.validateCard()) {
                callback.onError(new Exception("Your card's details are invalid."));
            } else if (!succeed) {
                callback.onError(new Exception("Card payments are not available: no payment service here."));
            } else {
                // Unlike Stripe's own token ids, this id carries the card's last four digits and
                // expiry.
                callback.onSuccess(new Token("tok_" + card.getLast4() + "_" + card.getExpMonth() + "_" + card.getExpYear()));
            }
        });
    }
}
