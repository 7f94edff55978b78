// Stand-in for Google Play services' Auth (a sign-in service, not rebuilt): the sign-in API, which
// a test replaces to start from a device where no account is remembered.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
    public static GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
