/*
 * Robolectric tests that drive ClaimAddictionFragment the way the Unity host calls it, with
 * UnityActivity as the host activity and stubs standing in for Play services and UnityPlayer. The
 * UnityPlayer stub logs each message for Unity under the tag "UnitySendMessage", so sentToUnity
 * reads those log lines back to check what a call delivered. unityRuns resets the static fragment
 * instance and the stub sign-in API before each test, so no fragment or remembered account carries
 * over. Posted work only runs when a test idles the main looper, so each check first idles it.
 */
package com.prirador.claimaddictlib;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.ConnectionResult;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Each call as Unity's C# makes it, through the fragment that start() adds to Unity's activity. */
@RunWith(RobolectricTestRunner.class)
public class ClaimAddictionFragmentTest {
    /**
     * The message Unity gets when no account is available, for example when Play services is
     * missing or nothing is remembered.
     */
    private static final String START_ANONYMOUS = "CoreServices.FirebaseAuth: start_anonymous";

    private ActivityController<UnityActivity> controller;
    private UnityActivity activity;

    @Before
    public void unityRuns() {
        // setup() takes the activity through create, start and resume, so a fragment can be added
        // to it.
        controller = Robolectric.buildActivity(UnityActivity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
        // The static instance outlives a single test, so it is cleared here so that start() adds a
        // fresh fragment.
        ClaimAddictionFragment.m_instance = null;
        // A new stub API remembers no account, so an account signed in during one test cannot make
        // signInSilently succeed in another.
        Auth.GoogleSignInApi = new GoogleSignInApi();
        // AsyncTask background work now runs at once on the calling thread, so anything it posts
        // is already queued when the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ClaimAddictionFragment start() {
        ClaimAddictionFragment.start();
        // Idling runs the work that start() posted, so m_instance is read only after the fragment
        // is added.
        shadowOf(getMainLooper()).idle();
        return ClaimAddictionFragment.m_instance;
    }

    /**
     * The GoogleApiClient stub connects only when this package is installed; otherwise it fails
     * with SERVICE_MISSING.
     */
    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    /** Answers the Google sign-in screen that the fragment started: an account, or none. */
    private Intent answerSignIn(String idToken, String serverAuthCode) {
        // Taking the record consumes it, so each signIn must be answered exactly once, before the
        // next one.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null idToken sends back no data intent, which the stub's getSignInResultFromIntent
        // treats as a cancelled sign-in with no account.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, idToken == null ? null
                : new Intent().putExtra("idToken", idToken).putExtra("serverAuthCode", serverAuthCode));
        return screen;
    }

    private List<String> sentToUnity() {
        shadowOf(getMainLooper()).idle();
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(item -> item.msg).collect(toList());
    }

    @Test
    public void startAddsTheFragmentOnceToUnitysActivity() {
        UnityPlayer.currentActivity = null;
        // With no Unity activity, start() adds nothing and the instance stays null.
        assertNull(start());

        UnityPlayer.currentActivity = activity;
        ClaimAddictionFragment fragment = start();
        // A second start() must reuse the fragment: the same object under the tag, and only one
        // fragment in the manager.
        start();
        assertSame(fragment, activity.getFragmentManager().findFragmentByTag("ClaimAddictionFragment"));
        assertEquals(1, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void launchNotificationSettingsOpensTheAppDetails() {
        UnityPlayer.currentActivity = null;
        ClaimAddictionFragment.LaunchNotificationSettings();
        // With no activity, the check falls back to the application, which must not have started
        // anything either.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        UnityPlayer.currentActivity = activity;
        ClaimAddictionFragment.LaunchNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:bigtale.claimadiction.com", settings.getDataString());
    }

    @Test
    public void captureLogCatReturnsTheLogSinceTheLastCapture() throws InterruptedException {
        // The marker file is named after LOGCAT_FILE plus ".cleared". Deleting it first keeps a
        // marker from an earlier run from ending the wait too soon. The loop below waits at most
        // 100 × 50 ms, about 5 seconds.
        File cleared = new File(System.getenv("LOGCAT_FILE") + ".cleared");
        cleared.delete();
        Log.i("Test", "first line");
        assertTrue(ClaimAddictionFragment.captureLogCat().contains("I/Test: first line"));

        // The fragment does not wait for "logcat -c".
        for (int i = 0; i < 100 && !cleared.exists(); i++)
            Thread.sleep(50);
        Log.i("Test", "second line");
        String next = ClaimAddictionFragment.captureLogCat();
        assertTrue(next.contains("I/Test: second line"));
        // The second capture must not contain the first line, so it covers only the log since the
        // last capture.
        assertFalse(next.contains("first line"));
    }

    @Test
    public void upTimeFollowsTheDeviceClock() {
        long before = ClaimAddictionFragment.upTime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Advancing 5 seconds adds 5000, so upTime counts milliseconds.
        assertEquals(before + 5000, ClaimAddictionFragment.upTime());
    }

    @Test
    public void signInSendsBothTokensThenStart() {
        ClaimAddictionFragment fragment = start();
        fragment.signIn();
        answerSignIn(null, null);
        // A cancelled sign-in sends nothing to Unity.
        assertEquals(asList(), sentToUnity());

        fragment.signIn();
        Intent screen = answerSignIn("id-token", "auth-code");
        // The stub's getSignInIntent copies the fragment's options into these extras, so they show
        // the client ID and email request the fragment built.
        assertEquals(fragment.kClientId, screen.getStringExtra("serverClientId"));
        assertTrue(screen.getBooleanExtra("requestEmail", false));
        assertEquals(asList("CoreServices.UpdateIdToken: id-token", "CoreServices.UpdateAccessToken: auth-code",
                "CoreServices.FirebaseAuth: start"), sentToUnity());
    }

    @Test
    public void signInLinkEndsInLinkAnonymous() {
        start().signInLink();
        answerSignIn("id-token", null);
        // The stub would log "null" for a null message. The empty text after the colon shows that
        // a missing server auth code is sent as an empty string.
        assertEquals(asList("CoreServices.UpdateIdToken: id-token", "CoreServices.UpdateAccessToken: ",
                "CoreServices.FirebaseAuth: link_anonymous"), sentToUnity());
    }

    @Test
    public void signInSilentlyTakesTheRememberedAccountElseAnonymous() {
        ClaimAddictionFragment fragment = start();
        fragment.signInSilently();
        installPlayServices();
        fragment.signInSilently();
        // The first call runs without Play services and the second with it; both fall back to
        // anonymous because no account is remembered yet.
        assertEquals(asList(START_ANONYMOUS, START_ANONYMOUS), sentToUnity());

        fragment.signIn();
        answerSignIn("id-token", "auth-code");
        // Clearing the log leaves only the messages of the next call to compare.
        ShadowLog.clear();
        fragment.signInSilently();
        assertEquals(asList("CoreServices.UpdateIdToken: id-token", "CoreServices.UpdateAccessToken: auth-code",
                "CoreServices.FirebaseAuth: start"), sentToUnity());
    }

    @Test
    public void signOutForgetsTheAccount() {
        // Play services is installed before start() so the client can connect. The stub's signOut
        // forgets the account only while the client is connected.
        installPlayServices();
        ClaimAddictionFragment fragment = start();
        fragment.signIn();
        answerSignIn("id-token", "auth-code");
        fragment.signOut();
        ShadowLog.clear();
        fragment.signInSilently();
        assertEquals(asList(START_ANONYMOUS), sentToUnity());
    }

    @Test
    public void connectionFailuresAreResolvedOneAtATime() {
        ClaimAddictionFragment fragment = start();
        // Play services would fire this intent to resolve the failure; the fragment starts it
        // through the activity.
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        fragment.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, resolution));
        // UnityActivity records the request code the fragment passed with the resolution instead
        // of starting a screen.
        assertEquals(1001, activity.requestCode);

        // Android answers the fragment, which reconnects; that fails without Play services and
        // shows the error dialog.
        ConnectionResult missing = new ConnectionResult(ConnectionResult.SERVICE_MISSING, null);
        // Dispatches the result to the recorded requester, the fragment, as Android would.
        activity.answer(Activity.RESULT_OK);
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertSame(ShadowDialog.getLatestDialog(),
                ((ClaimAddictionFragment.ErrorDialogFragment) activity.getFragmentManager().findFragmentByTag("errordialog")).getDialog());
        // A failure while the dialog is still showing must not add a second one, so the count
        // stays 1.
        fragment.onConnectionFailed(missing);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(getMainLooper()).idle();
        // After the dismissal, the next failure shows a new dialog, bringing the count to 2.
        fragment.onConnectionFailed(missing);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // Still resolving when Android recreates the activity: the new fragment starts no resolution.
        controller.recreate();
        ((ClaimAddictionFragment) controller.get().getFragmentManager().findFragmentByTag("ClaimAddictionFragment"))
                .onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, resolution));
        // 0 is the default value of int, so the recreated activity never received an intent
        // sender.
        assertEquals(0, controller.get().requestCode);
    }
}
