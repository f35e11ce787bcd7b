// Stand-in for Google Sign-In. The signed-in Google account is the one in the system property
// geo.signin.account ("email" or "email idToken"; the id token defaults to the email, the account
// id is derived from the email). With the property unset, or without a sign-in result intent,
// sign-in fails with ApiException SIGN_IN_REQUIRED (4) or SIGN_IN_CANCELLED (12501).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) return Tasks.forException(new ApiException(new Status(12501)));
        String account = System.getProperty("geo.signin.account", "").trim();
        if (account.isEmpty()) return Tasks.forException(new ApiException(new Status(4)));
        String[] parts = account.split("\\s+");
        String id = UUID.nameUUIDFromBytes(parts[0].getBytes(StandardCharsets.UTF_8)).toString();
        boolean wantToken = data.getBooleanExtra("idToken", true);
        boolean wantEmail = data.getBooleanExtra("email", true);
        return Tasks.forResult(new GoogleSignInAccount(id, wantEmail ? parts[0] : null,
                wantToken ? (parts.length > 1 ? parts[1] : parts[0]) : null));
    }
}
