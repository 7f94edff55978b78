/*
 * Bridges a Unity game to Android services: static helpers open the app-details settings screen,
 * dump and clear the log buffer and read the boot clock, while a headless fragment runs Google
 * sign in. start() attaches one fragment instance to Unity's current activity, and its onCreate
 * builds the GoogleApiClient that signIn, signInLink, signInSilently and signOut all use.
 * Interactive sign in returns through onActivityResult, and each successful sign-in path forwards
 * the ID token, the server auth code and a FirebaseAuth mode string to the Unity object
 * "CoreServices" through UnitySendMessage. Connection failures are resolved through an intent or
 * an error dialog, and mResolvingError keeps a second resolution from starting while one is open,
 * even across recreation.
 */
package com.prirador.claimaddictlib;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ClaimAddictionFragment extends Fragment
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set by start() and never cleared here, so later start() calls do nothing; the error dialog
     * also reaches the fragment through it.
     */
    public static ClaimAddictionFragment m_instance;
    final String kClientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";

    private static final String TAG = "SignInActivity";
    /**
     * The two sign-in request codes differ only so that onActivityResult can tell a fresh sign in
     * from linking an anonymous account.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_SIGN_IN_LINK = 9002;

    private ProgressDialog mProgressDialog;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Request code for a connection-resolution intent or error dialog, whose result also lands in
     * onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * True while a resolution intent or error dialog is open; it is cleared on dialog dismissal or
     * when the resolution result arrives.
     */
    private boolean mResolvingError = false;

    /**
     * Last tokens from a successful sign in; m_accessToken holds the server auth code, not an
     * access token.
     */
    private String m_idToken;
    private String m_accessToken;

    private TextView mStatusTextView;

    /**
     * Opens the system app-details screen for a fixed package name, and does nothing when Unity
     * has no current activity.
     */
    public static void LaunchNotificationSettings()
    {
        Log.d("Notifications", "LaunchNotificationSettings");
        if (UnityPlayer.currentActivity != null) {
            final Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:bigtale.claimadiction.com"));
            UnityPlayer.currentActivity.startActivity(settingsIntent);
        }
    }

    /**
     * Returns everything in the log buffer as threadtime-format lines, each ending in a newline,
     * then clears the buffer so that the next call returns only newer lines.
     */
    public static String captureLogCat()
    {
        Log.i("Unity", "captureLogCat");

        StringBuilder builder = new StringBuilder();

        String log = "";
        try
        {
            String line;
            // "-d" makes logcat dump and exit instead of streaming, so the read loop ends at the
            // end of its output.
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "threadtime" });
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line+"\n");
            }
            bufferedReader.close();
            process.destroy();

            // log is assigned only after the whole output is read, so an IOException anywhere in
            // the try returns the empty string rather than partial output.
            log = builder.toString();

            // Clearing runs after the read, so a line logged between the dump and the clear is
            // lost.
            Runtime.getRuntime().exec("logcat -c");
        }
        catch (IOException e)
        {
            Log.i("Unity", e.getMessage());
            Log.i("Unity", e.getStackTrace().toString());
        }


        return log;
    }

    /**
     * Passes the code through fragment arguments so that the dialog can rebuild itself if it is
     * recreated.
     */
    private void showErrorDialog(int errorCode)
    {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    /**
     * Adds the fragment without a view, so it only receives lifecycle and activity-result
     * callbacks; commitAllowingStateLoss lets the add go through even after the activity has saved
     * its state. With no current activity, m_instance stays null and a later call tries again.
     */
    public static void start()
    {
        if(m_instance == null)
            if(UnityPlayer.currentActivity != null) {
                m_instance = new ClaimAddictionFragment();
                UnityPlayer.currentActivity
                        .getFragmentManager()
                        .beginTransaction()
                        .add(m_instance, "ClaimAddictionFragment")
                        .commitAllowingStateLoss();
            }
    }

    /**
     * Milliseconds since boot, including deep sleep, so the value keeps counting when the wall
     * clock is changed.
     */
    public static long upTime()
    {
        return SystemClock.elapsedRealtime();
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Play services builds the dialog that matches the error code, and its result comes
            // back under REQUEST_RESOLVE_ERROR.
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clears the resolution flag so that the next connection failure may start a new
            // resolution.
            if(m_instance != null)
                m_instance.onDialogDismissed();
        }
    }

    public void onDialogDismissed() {
        mResolvingError = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN || requestCode == RC_SIGN_IN_LINK) {
            // Both sign-in codes share this handling; only the FirebaseAuth mode sent to Unity
            // differs.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result.isSuccess()) {
                // Google Sign In was successful, hand the tokens to Unity for Firebase auth
                GoogleSignInAccount account = result.getSignInAccount();
                Log.d("SignIn", "idToken retrieved");
                m_idToken = account.getIdToken();

                m_accessToken = account.getServerAuthCode();

                UnityPlayer.UnitySendMessage("CoreServices", "UpdateIdToken", m_idToken);
                // A null server auth code is sent as an empty string.
                UnityPlayer.UnitySendMessage("CoreServices", "UpdateAccessToken", m_accessToken != null && !m_accessToken.isEmpty() ? m_accessToken : "");
                // Both tokens are sent before this message; RC_SIGN_IN_LINK maps to
                // "link_anonymous" and RC_SIGN_IN maps to "start".
                UnityPlayer.UnitySendMessage("CoreServices", "FirebaseAuth", requestCode == RC_SIGN_IN_LINK? "link_anonymous" : "start");
            } else {
                // A failed or cancelled interactive sign in is only logged, and Unity is sent
                // nothing.
                Log.d("SignIn", "Sign In Failed: " + result.getStatus().getStatusMessage());
            }
        } else if (requestCode == REQUEST_RESOLVE_ERROR) {
            // If the error resolution was not successful we should not resolve further.
            mResolvingError = false;
            // Reconnects only when the user resolved the problem; otherwise the client stays
            // disconnected.
            if (resultCode == Activity.RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failure that arrives while a resolution is already open is ignored.
        if (!mResolvingError) {
            if (connectionResult.hasResolution()) {
                try {
                    // Set before the launch so that a failure reported meanwhile does not start a
                    // second resolution.
                    mResolvingError = true;
                    // Started from the fragment, so that Android hands the result to its
                    // onActivityResult.
                    this.startIntentSenderForResult(connectionResult.getResolution().getIntentSender(),
                            REQUEST_RESOLVE_ERROR, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    mGoogleApiClient.connect();
                }
            } else {
                // Show dialog using GoogleApiAvailability.getErrorDialog()
                showErrorDialog(connectionResult.getErrorCode());
                // Cleared again through onDialogDismissed when the user closes the dialog.
                mResolvingError = true;
            }
        }
    }

    /**
     * Builds the client but does not connect it; signInSilently and signOut connect it themselves
     * on a worker thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("Google Sign In", "onCreate called!");

        // Restores the flag so that a recreated fragment does not open a second resolution over
        // one that is still showing.
        mResolvingError = (savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false));

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(kClientId)
                .requestEmail()
                .build();

        // Build GoogleApiClient with access to basic profile
        this.mGoogleApiClient = new GoogleApiClient.Builder(this.getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    /**
     * Needs onCreate to have run, because mGoogleApiClient is null before that; the result returns
     * through onActivityResult as RC_SIGN_IN.
     */
    public void signIn()
    {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(this.mGoogleApiClient);
        this.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Same interactive flow as signIn, but tagged RC_SIGN_IN_LINK so that Unity is told to link
     * the anonymous account.
     */
    public void signInLink()
    {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(this.mGoogleApiClient);
        this.startActivityForResult(signInIntent, RC_SIGN_IN_LINK);
    }

    /**
     * Tries sign in without any UI, and falls back to anonymous login in Unity on any failure.
     */
    public void signInSilently()
    {
        AsyncTask<Void, Void, GoogleSignInResult> signInResultAsync = new AsyncTask<Void, Void, GoogleSignInResult>() {

            @Override
            protected GoogleSignInResult doInBackground(Void... params) {
                GoogleSignInResult result = null;
                try {
                    // blockingConnect and await both block, so they must stay in doInBackground,
                    // off the main thread; a failed connect leaves result null.
                    if (mGoogleApiClient != null && mGoogleApiClient.blockingConnect ().isSuccess()) {
                        OptionalPendingResult<GoogleSignInResult> resultPending = Auth.GoogleSignInApi.silentSignIn (mGoogleApiClient);
                        result = resultPending.await();
                    }

                } catch (Throwable e) {
                    // Disconnects on both the error path and the normal path, so the client is not
                    // left connected between calls.
                    if (mGoogleApiClient != null)
                        mGoogleApiClient.disconnect();

                    return null;
                }
                if (mGoogleApiClient != null)
                    mGoogleApiClient.disconnect();
                return result;
            }

            @Override
            protected void onPostExecute(GoogleSignInResult result) {
                // Runs on the main thread; result is null when the client was missing, the connect
                // failed or an exception was thrown.
                if (result != null && result.isSuccess()) {
                   GoogleSignInAccount account =  result.getSignInAccount();
                    m_idToken = account.getIdToken();
                    Log.d("SignIn", "idToken retrieved");

                   m_accessToken = account.getServerAuthCode();
                    Log.d("SignIn", "accessToken retrieved");

                    UnityPlayer.UnitySendMessage("CoreServices", "UpdateIdToken", m_idToken);
                    UnityPlayer.UnitySendMessage("CoreServices", "UpdateAccessToken", m_accessToken != null && !m_accessToken.isEmpty() ? m_accessToken : "");
                    UnityPlayer.UnitySendMessage("CoreServices", "FirebaseAuth", "start");
                } else {
                    if(result == null)
                        Log.e("SignIn", "silent login failed: sign in result is NULL");
                    else
                        Log.e("SignIn", "silent login failed: " + result.getStatus().getStatusMessage());
                    Log.i("SignIn", "Starting anonymous login");
                    // Sent for both a null result and an unsuccessful one.
                    UnityPlayer.UnitySendMessage("CoreServices", "FirebaseAuth", "start_anonymous");
                }
            }
        };
        signInResultAsync.execute();
    }

    /**
     * Signs out and disconnects in the background; neither the caller nor Unity learns whether it
     * succeeded.
     */
    public void signOut() {

        AsyncTask<Void, Void, Void> signOutTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (mGoogleApiClient != null && mGoogleApiClient.blockingConnect ().isSuccess()) {
                        Auth.GoogleSignInApi.signOut(mGoogleApiClient).await();
                    }
                } catch (Throwable e) {
                    if (mGoogleApiClient != null)
                        mGoogleApiClient.disconnect();

                    return null;
                }
                if (mGoogleApiClient != null)
                    mGoogleApiClient.disconnect();

                return null;
            }


        };
        // Returns at once, and the sign out completes later on the worker thread.
        signOutTask.execute();
    }
}
