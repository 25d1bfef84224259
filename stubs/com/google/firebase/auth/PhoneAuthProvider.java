// Stand-in for Firebase Auth's PhoneAuthProvider: makes a random code per verification and
// "sends" it by writing it to the log under the tag PhoneAuthSms. As the service does, a repeat
// request for the same number within the timeout sends no new code unless it brings the
// ForceResendingToken that onCodeSent gave.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    static final String SMS_TAG = "PhoneAuthSms";

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String[]> sentCodes = new ConcurrentHashMap<>();
    // The verification id still within its timeout, per callbacks (that is, per screen).
    private final Map<OnVerificationStateChangedCallbacks, String> pending = new WeakHashMap<>();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Executor executor,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        String pendingId = pending.get(callbacks);
        if (token == null && pendingId != null && phoneNumber.equals(sentCodes.get(pendingId)[1])) {
            return;
        }
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        String verificationId = UUID.randomUUID().toString();
        sentCodes.put(verificationId, new String[]{code, phoneNumber});
        pending.put(callbacks, verificationId);
        Log.i(SMS_TAG, "code " + code + " sent to " + phoneNumber + " for " + verificationId);
        executor.execute(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    pending.remove(callbacks, verificationId);
                    executor.execute(() -> callbacks.onCodeAutoRetrievalTimeOut(verificationId));
                },
                unit.toMillis(timeout));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    // The phone number the credential's code was sent to, or null if that code was not sent.
    String phoneNumberFor(PhoneAuthCredential credential) {
        String[] sent = credential.getVerificationId() == null ? null : sentCodes.get(credential.getVerificationId());
        if (sent == null || !sent[0].equals(credential.getSmsCode())) {
            return null;
        }
        return sent[1];
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(@NonNull PhoneAuthCredential credential);

        public abstract void onVerificationFailed(@NonNull FirebaseException e);

        public void onCodeSent(@NonNull String verificationId, @NonNull ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(@NonNull String verificationId) {
        }
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}
