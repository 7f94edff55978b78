package com.prirador.claimaddictlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Unity's activity under Robolectric, which starts no screen for a fragment's intent sender: it
 * notes who asked for which result, so that the answer goes where Android sends it.
 */
public class UnityActivity extends Activity {
    String requester;
    int requestCode;

    @Override
    public void startIntentSenderForResultInner(IntentSender intent, String who, int requestCode,
            Intent fillInIntent, int flagsMask, int flagsValues, Bundle options) {
        this.requester = who;
        this.requestCode = requestCode;
    }

    /** The person leaves the screen that the intent sender started. */
    void answer(int resultCode) {
        shadowOf(this).internalCallDispatchActivityResult(requester, requestCode, resultCode, null);
    }
}
