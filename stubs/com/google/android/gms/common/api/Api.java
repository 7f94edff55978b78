// Stand-in for Google Play services' Api (a sign-in service, not rebuilt): names an API that a
// GoogleApiClient is built with; O is the type of the options that go with it.
package com.google.android.gms.common.api;

public final class Api<O> {
}
