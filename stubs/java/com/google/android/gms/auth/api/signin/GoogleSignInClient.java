// Stand-in for Google Sign-In's GoogleSignInClient: the sign-in intent carries the options to
// GoogleSignIn.getSignedInAccountFromIntent; revoking and signing out have nothing to undo here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION).putExtra("idToken", options.serverClientId != null).putExtra("email", options.email);
    }

    public Task<Void> revokeAccess() {
        return Tasks.forResult(null);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
