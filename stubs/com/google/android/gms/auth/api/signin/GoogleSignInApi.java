// Stand-in for Google Play services' GoogleSignInApi (a sign-in service, not rebuilt). The sign-in
// screen is the activity that the sign-in intent starts: it answers with the account's ID token
// and server auth code as the extras "idToken" and "serverAuthCode", or with no account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /** The account of the last successful sign-in, which Play services remembers on the device. */
    private GoogleSignInAccount remembered;

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = (GoogleSignInOptions) client.getOptions();
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .setPackage("com.google.android.gms")
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra("idToken");
        if (idToken == null)
            return new GoogleSignInResult(null, new Status("sign-in cancelled: no account"));
        remembered = new GoogleSignInAccount(idToken, data.getStringExtra("serverAuthCode"));
        return new GoogleSignInResult(remembered, new Status("success"));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = remembered;
        return new OptionalPendingResult<>(new GoogleSignInResult(account,
                new Status(account != null ? "success" : "sign-in required")));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(client, () -> {
            remembered = null;
            return new Status("signed out");
        });
    }
}
