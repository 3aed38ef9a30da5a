/*
 * Signs in to Firebase Auth with the stored custom token, when one is present, and logs whether
 * the asynchronous sign-in succeeded.
 */
package com.altavo;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class FirebaseTokenSignIn implements java.lang.Runnable{

    private static void logTokenResult(Task task)
    {
        if(task.isSuccessful())
         Log.e("MTC","FIREBASECUSTOMTOKEN->OK");
        else
         Log.e("MTC","FIREBASECUSTOMTOKEN->NOT OK");
    }

    public void run()
    {
        String customToken= AppUtils.getLoginString(AppConstants.FIREBASE_CUSTOM_TOKEN_KEY);
        FirebaseAuth auth= FirebaseAuth.getInstance();

        // A null, empty or whitespace-only token skips sign-in entirely, and nothing is logged.
        if(!(customToken==null||customToken.trim().isEmpty()))
        auth.signInWithCustomToken(customToken)
        .addOnCompleteListener(task -> logTokenResult(task));
    }
}
