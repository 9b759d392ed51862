/*
 * Stand-in for Google Identity Services' authorization API (com.google.android.gms.auth.api.identity),
 * a sign-in service that can't be had here: what is asked, for which account, with or without a
 * prompt.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationRequest {
    final List<Scope> scopes;
    final Account account;
    final int prompt;

    private AuthorizationRequest(Builder builder) {
        scopes = builder.scopes;
        account = builder.account;
        prompt = builder.prompt;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private List<Scope> scopes = new ArrayList<>();
        private Account account;
        private int prompt;

        public Builder setRequestedScopes(List<Scope> requested) { scopes = requested; return this; }

        public Builder setAccount(Account value) { account = value; return this; }

        public Builder setPrompt(int value) { prompt = value; return this; }

        public AuthorizationRequest build() { return new AuthorizationRequest(this); }
    }
}
