// Stand-in for Firebase Auth's FirebaseAuth: signs in with a phone credential whose code is the
// one PhoneAuthProvider sent for that verification id.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    // No SMS text is written here, so the language changes nothing.
    public void setLanguageCode(String languageCode) {
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.getInstance().phoneNumberFor(credential);
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseException("The SMS verification code is invalid"));
        }
        FirebaseUser user = new FirebaseUser(phoneNumber);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }
}
