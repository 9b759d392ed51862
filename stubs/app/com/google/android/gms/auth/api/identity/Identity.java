/*
 * Stand-in for Google Identity Services' authorization API (com.google.android.gms.auth.api.identity),
 * a sign-in service that can't be had here: hands out the authorization client.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Context context) { return new AuthorizationClient(context); }
}
