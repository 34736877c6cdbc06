// Stand-in for Google Play services sign-in (a sign-in service that needs the Play services app):
// only the members this project calls. The sign-in Intent stands for the account chooser; the
// chosen account comes back in the result Intent's extras "email", "id" and "displayName".
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";

    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("signin.CHOOSE_ACCOUNT");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra("email") == null) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("displayName"),
                    data.getStringExtra("email"), data.getStringExtra("id")));
        }

        public void signOut(GoogleApiClient client) {
        }
    }
}
