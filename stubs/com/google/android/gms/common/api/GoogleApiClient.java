// Stand-in for Google Play services' GoogleApiClient (a sign-in service, not rebuilt). It connects
// when the device has the Play services package installed, and fails with SERVICE_MISSING else.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private Object options;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Only the options of the latest call are kept and the Api argument is ignored, unlike
         * Play services, which registers each added API.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            this.options = options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    /** The options that the client's API was added with. */
    public Object getOptions() {
        return builder.options;
    }

    /**
     * Only checks that the package is installed. Play services forbids calling this on the UI
     * thread, yet this stub's connect runs it there.
     */
    public ConnectionResult blockingConnect() {
        try {
            builder.context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            connected = true;
            return new ConnectionResult(ConnectionResult.SUCCESS, null);
        } catch (PackageManager.NameNotFoundException e) {
            return new ConnectionResult(ConnectionResult.SERVICE_MISSING, null);
        }
    }

    /** Connects on the main thread, then tells the callbacks or the failure listener. */
    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            connecting = false;
            ConnectionResult result = blockingConnect();
            if (result.isSuccess())
                builder.callbacks.onConnected(null);
            else
                builder.failedListener.onConnectionFailed(result);
        });
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
