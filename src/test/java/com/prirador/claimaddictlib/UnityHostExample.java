/*
 * Runs the plug-in once end to end under Robolectric, printing what each entry point returns and
 * the Unity messages each call caused. Unlike the test class, Play services is installed from the
 * start, so the stub client connects and a reconnect after a resolution succeeds. The sign-in
 * calls run in a fixed order against the stub's single remembered account: signIn stores the first
 * account, signInLink replaces it, signOut forgets it. After each call, report prints only the
 * "UnitySendMessage" log lines that are new since the previous report.
 */
package com.prirador.claimaddictlib;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.ConnectionResult;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/**
 * The start: does Unity's part under Robolectric, the Android host here, and prints what each call
 * gives back and every message that reached Unity. Run it with mvn -B test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The number of UnitySendMessage log lines already printed; report starts its listing from
     * here.
     */
    private int reported;

    @Test
    public void run() {
        UnityActivity unityActivity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // With this package installed, every connect of the stub client succeeds here.
        shadowOf(unityActivity.getPackageManager()).installPackage(playServices);
        // Background work runs at once, so that each answer is printed after its call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UnityPlayer.currentActivity = unityActivity;

        ClaimAddictionFragment.start();
        // Runs the posted fragment add, so the lookup below finds the fragment.
        shadowOf(getMainLooper()).idle();
        System.out.println("start(): " + unityActivity.getFragmentManager().findFragmentByTag("ClaimAddictionFragment"));
        System.out.println("upTime(): " + ClaimAddictionFragment.upTime());
        ClaimAddictionFragment.LaunchNotificationSettings();
        Intent settings = shadowOf(unityActivity).getNextStartedActivity();
        System.out.println("LaunchNotificationSettings() started: " + settings.getAction() + " " + settings.getData());
        System.out.println("captureLogCat():\n" + ClaimAddictionFragment.captureLogCat());

        ClaimAddictionFragment fragment = ClaimAddictionFragment.m_instance;
        // No account is remembered yet, so this should report the anonymous start.
        fragment.signInSilently();
        report("signInSilently()");
        fragment.signIn();
        answerSignInScreen(unityActivity, "id-token-1", "auth-code-1");
        report("signIn()");
        fragment.signInLink();
        // A null server auth code is stored as a null extra; only the ID token decides that the
        // sign-in succeeded.
        answerSignInScreen(unityActivity, "id-token-2", null);
        report("signInLink()");
        // The stub now remembers the account from the signInLink answer, so this silent sign-in
        // should send id-token-2.
        fragment.signInSilently();
        report("signInSilently()");
        fragment.signOut();
        report("signOut()");
        // After signOut, no account is remembered, so this should fall back to anonymous again.
        fragment.signInSilently();
        report("signInSilently()");

        // Google's client reports connection failures: one that a resolution fixes, whose answer
        // Android gives to the fragment, then one that only Google's error dialog explains.
        PendingIntent resolution = PendingIntent.getActivity(unityActivity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        fragment.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, resolution));
        // The requester is the identifier Android uses to route the answer back to the fragment.
        System.out.println("onConnectionFailed() started the resolution for result " + unityActivity.requestCode
                + ", asked by " + unityActivity.requester);
        unityActivity.answer(Activity.RESULT_OK);
        // Idling runs the reconnect. Because Play services is installed, it succeeds and shows no
        // dialog, unlike in the test class.
        shadowOf(getMainLooper()).idle();
        // With no resolution, the failure can only be explained by the stub's error dialog.
        fragment.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
        shadowOf(getMainLooper()).idle();
        // The stub's message includes the error code, which SERVICE_MISSING makes 1.
        System.out.println("onConnectionFailed() showed: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /** The person at the device picks an account on the Google sign-in screen. */
    private static void answerSignInScreen(Activity activity, String idToken, String serverAuthCode) {
        // Consumes the recorded sign-in start, so each sign-in call needs exactly one answer.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("sign-in screen: " + screen + " " + screen.getExtras());
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK,
                new Intent().putExtra("idToken", idToken).putExtra("serverAuthCode", serverAuthCode));
    }

    private void report(String call) {
        shadowOf(getMainLooper()).idle();
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnitySendMessage");
        System.out.println(call + " sent to Unity:");
        // Only the lines past the previous count are new since the last report.
        for (ShadowLog.LogItem item : messages.subList(reported, messages.size()))
            System.out.println("  " + item.msg);
        reported = messages.size();
    }
}
