// Stand-in for Google Play services' GoogleSignInAccount: the account entered on SignInAccountActivity.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public final class GoogleSignInAccount {
    private final String id, email, displayName, familyName;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String email, String displayName, String familyName, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
    }

    public String getId() { return id; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public String getFamilyName() { return familyName; }

    public Uri getPhotoUrl() { return photoUrl; }
}
