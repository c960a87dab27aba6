// Stand-in for the Facebook SDK's LoginManager, for running the app without Facebook: logIn opens
// the stand-in account screen (com.facebook.FacebookLoginActivity); its result, passed through
// CallbackManager.onActivityResult, reaches the registered FacebookCallback as a LoginResult.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookLoginActivity;
import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** Request code of the login screen. */
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK && data != null
                    && data.getStringExtra(FacebookLoginActivity.EXTRA_TOKEN) != null) {
                AccessToken token = new AccessToken(data.getStringExtra(FacebookLoginActivity.EXTRA_TOKEN),
                        data.getStringExtra(FacebookLoginActivity.EXTRA_USER_ID));
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onError(new FacebookException("Login failed"
                        + (data != null && data.hasExtra("error") ? ": " + data.getStringExtra("error") : "")));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent i = new Intent(activity, FacebookLoginActivity.class)
                .putStringArrayListExtra(FacebookLoginActivity.EXTRA_PERMISSIONS,
                        new ArrayList<>(permissions == null ? new ArrayList<String>() : permissions));
        activity.startActivityForResult(i, REQUEST_CODE);
    }
}
