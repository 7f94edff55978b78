// Stand-in for Google Play services' PendingResult (a sign-in service, not rebuilt): a call that
// the client runs later on the main thread, or at once when awaited. It runs only while the client
// is connected, so a disconnect before then cancels it.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class PendingResult<R> {
    private final GoogleApiClient client;
    private final Supplier<R> call;
    private R result;

    public PendingResult(GoogleApiClient client, Supplier<R> call) {
        this.client = client;
        this.call = call;
        new Handler(Looper.getMainLooper()).post(this::await);
    }

    /** The call's result, or null when the client was disconnected before the call ran. */
    public synchronized R await() {
        if (result == null && client.isConnected())
            result = call.get();
        return result;
    }
}
