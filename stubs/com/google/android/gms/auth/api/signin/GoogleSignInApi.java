// Stand-in for Google Play services' GoogleSignInApi: the sign-in intent opens SignInAccountActivity
// (a stand-in account screen); its result gives the account. Nothing is stored, so signOut just succeeds.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    static final int SIGN_IN_CANCELLED = 12501;

    public GoogleSignInApi() {}

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(client.getContext(), SignInAccountActivity.class)
                .putExtra(SignInAccountActivity.REQUEST_EMAIL, options != null && options.requestEmail);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(SignInAccountActivity.ID)) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        String photo = data.getStringExtra(SignInAccountActivity.PHOTO);
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(SignInAccountActivity.ID),
                data.getStringExtra(SignInAccountActivity.EMAIL), data.getStringExtra(SignInAccountActivity.NAME),
                data.getStringExtra(SignInAccountActivity.FAMILY), TextUtils.isEmpty(photo) ? null : Uri.parse(photo));
        return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
