/*
 * Stand-in for Google Identity Services' authorization API (com.google.android.gms.auth.api.identity),
 * a sign-in service that can't be had here: either a resolution to launch (the account chooser) or
 * an access token for the authorized account. The token names its account, so that the Drive
 * replacement keeps each account's files apart.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.app.PendingIntent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class AuthorizationResult {
    public static final String TOKEN_PREFIX = "stand-in-token:";

    private final String email;
    private final PendingIntent pendingIntent;

    AuthorizationResult(String email, PendingIntent pendingIntent) {
        this.email = email;
        this.pendingIntent = pendingIntent;
    }

    public boolean hasResolution() { return pendingIntent != null; }

    public PendingIntent getPendingIntent() { return pendingIntent; }

    public String getAccessToken() { return email == null ? null : TOKEN_PREFIX + email; }

    public GoogleSignInAccount toGoogleSignInAccount() {
        return email == null ? null : GoogleSignInAccount.fromAccount(new Account(email, AuthorizationClient.GOOGLE));
    }
}
