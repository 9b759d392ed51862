/*
 * Stand-in for Google Identity Services' authorization API (com.google.android.gms.auth.api.identity),
 * a sign-in service that can't be had here. A named account with no prompt is authorized at once
 * when the device (AccountManager) holds that Google account; otherwise the result asks to launch
 * the system's account chooser, whose answer getAuthorizationResultFromIntent reads.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AuthorizationClient {
    static final String GOOGLE = "com.google";

    private final Context context;

    AuthorizationClient(Context context) { this.context = context; }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        if (request.account != null && request.prompt == 0) {
            for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE)) {
                if (account.name.equalsIgnoreCase(request.account.name)) {
                    return Tasks.forResult(new AuthorizationResult(account.name, null));
                }
            }
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED,
                    "Compte absent de l'appareil : " + request.account.name)));
        }
        Intent chooser = AccountManager.newChooseAccountIntent(request.account, null, new String[] {GOOGLE},
                null, null, null, null);
        return Tasks.forResult(new AuthorizationResult(null, PendingIntent.getActivity(context, 0, chooser,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) throw new ApiException(new Status(CommonStatusCodes.CANCELED));
        return new AuthorizationResult(name, null);
    }
}
