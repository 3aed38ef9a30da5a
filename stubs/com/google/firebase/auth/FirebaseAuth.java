package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

/**
 * Stand-in for Firebase Authentication (served by no registry here): a sign-in service that is not
 * rebuilt. There is no Firebase project behind this app, so every sign-in fails.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /**
     * Returns one shared instance with no Firebase app behind it, unlike Firebase Authentication,
     * whose getInstance throws an IllegalStateException while the default Firebase app is not
     * initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        return Tasks.forException(new FirebaseException("No Firebase project to sign in to"));
    }
}
