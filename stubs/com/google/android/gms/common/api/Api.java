// Stand-in for com.google.android.gms.common.api.Api (Play services base, an AAR): only the members this app calls.
package com.google.android.gms.common.api;

public final class Api {
}
