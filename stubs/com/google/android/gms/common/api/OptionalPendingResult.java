// Stand-in for Google Play services' OptionalPendingResult (a sign-in service, not rebuilt): a
// result that the stand-in has at hand when it is made.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> {
    private final R result;

    public OptionalPendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
