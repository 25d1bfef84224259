// Stand-in for Firebase Auth's FirebaseUser: the user signed in with a phone number.
package com.google.firebase.auth;

public final class FirebaseUser {

    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
