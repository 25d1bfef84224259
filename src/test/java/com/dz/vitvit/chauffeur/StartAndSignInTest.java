/*
 * Robolectric tests that walk the sign-in path screen by screen. MainActivity routes by GPS state
 * and stored session, and PutPhoneActivity validates the number. SendSmsActivity checks the code:
 * it stores a known driver and opens PageActivity, or sends a new number to AccountCheckActivity,
 * which registers and opens WaitActivity. Each test builds one activity, acts on its views, and
 * reads the intent it started from the shadow application instead of following it. The code that
 * was sent is read back from log entries tagged "PhoneAuthSms", so a test can type the right code
 * or a wrong one.
 */
package com.dz.vitvit.chauffeur;

import static com.dz.vitvit.chauffeur.TestHost.LAT;
import static com.dz.vitvit.chauffeur.TestHost.LNG;
import static com.dz.vitvit.chauffeur.TestHost.idleUntil;
import static com.dz.vitvit.chauffeur.TestHost.nextActivity;
import static com.dz.vitvit.chauffeur.TestHost.storedUsers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dz.vitvit.chauffeur.bdd.Utilisateur;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Start, phone number, SMS code, registration, wait and conditions screens. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {
    /**
     * The rule starts the seeded server, grants location permissions and turns GPS on before each
     * test.
     */
    @Rule
    public TestHost host = new TestHost();

    /**
     * Builds the start screen, taps connect, and returns the intent it started, or null when none
     * was started.
     */
    private static Intent startedAfterConnect() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_se_connecter).performClick();
        // idleFor advances the paused looper's clock by 500 ms, so work posted with a delay after
        // the tap also runs; a plain idle would leave it queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return nextActivity();
    }

    @Test
    public void startRoutesByGpsAndStoredUser() {
        // With GPS off, connect starts nothing and shows an alert carrying active_gps_message
        // instead.
        TestHost.gps(false, LAT, LNG);
        assertNull(startedAfterConnect());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app().getString(R.string.active_gps_message), shadowOf(dialog).getMessage().toString());

        // With GPS on, the stored session decides the route: with no user it goes to
        // PutPhoneActivity, and after storeUser it goes to PageActivity.
        TestHost.gps(true, LAT, LNG);
        assertEquals(PutPhoneActivity.class.getName(), startedAfterConnect().getComponent().getClassName());
        TestHost.storeUser("1", "+213555000001", "Benali", "Karim");
        assertEquals(PageActivity.class.getName(), startedAfterConnect().getComponent().getClassName());
    }

    /**
     * Returns the snackbar's text after sending a number, or null when no snackbar view is in the
     * activity's window.
     */
    private static String snackbarAfterSending(String number) {
        PutPhoneActivity activity = Robolectric.buildActivity(PutPhoneActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText_Number)).setText(number);
        activity.findViewById(R.id.button_envoye).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        return snackbar == null ? null : snackbar.getText().toString();
    }

    @Test
    public void phoneEntryRefusesBadNumbersAndSendsAGoodOne() {
        assertEquals(host.app().getString(R.string.EMPTY_FEILD), snackbarAfterSending(""));
        assertEquals(host.app().getString(R.string.PHONE_NOT_CORRECT), snackbarAfterSending("55500000"));
        assertEquals(host.app().getString(R.string.PHONE_NOT_ZERO), snackbarAfterSending("055500000"));
        assertNull(nextActivity());

        PutPhoneActivity activity = Robolectric.buildActivity(PutPhoneActivity.class).setup().get();
        // The country-code spinner defaults to "+213", and its value prefixes the typed digits:
        // "+213" + "555000001" gives the "+213555000001" extra checked below.
        assertEquals("+213", ((Spinner) activity.findViewById(R.id.input_indicature)).getSelectedItem());
        ((EditText) activity.findViewById(R.id.editText_Number)).setText("555000001");
        activity.findViewById(R.id.button_envoye).performClick();
        Intent sms = nextActivity();
        assertEquals(SendSmsActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("+213555000001", sms.getStringExtra("telephone"));
    }

    /**
     * Takes the newest entry under the tag and extracts the six digits after "code "; the test
     * fails if no entry matches that form.
     */
    private static String lastSmsCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthSms");
        Matcher matcher = Pattern.compile("code (\\d{6})").matcher(logs.get(logs.size() - 1).msg);
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    /**
     * Builds the SMS screen for a number and idles once, so the code request made at creation is
     * logged before the caller reads it.
     */
    private static SendSmsActivity openSms(String telephone) {
        Intent intent = new Intent(TestHost.app(), SendSmsActivity.class).putExtra("telephone", telephone);
        SendSmsActivity activity = Robolectric.buildActivity(SendSmsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void smsCodeSignsInAKnownDriver() {
        SendSmsActivity activity = openSms("+213555000001");
        String code = lastSmsCode();
        ((EditText) activity.findViewById(R.id.input_sms)).setText(code.equals("000000") ? "111111" : "000000");
        // A wrong code must raise a toast, sign no Firebase user in and start nothing.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextActivity());

        ((EditText) activity.findViewById(R.id.input_sms)).setText(code);
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent. Each nextActivity call removes an
        // intent from the queue, so the loop cannot call it twice.
        idleUntil(() -> (started[0] = nextActivity()) != null);
        assertEquals(PageActivity.class.getName(), started[0].getComponent().getClassName());
        // The stored session holds driver 1's id, phone and surname, as the server returned them
        // for this number.
        Utilisateur user = storedUsers().get(0);
        assertEquals("1", user.getIdUser());
        assertEquals("+213555000001", user.getTel());
        assertEquals("Benali", user.getNom());
    }

    /**
     * Simulates an automatically read code by fetching the private mCallBack field by reflection
     * and calling its onVerificationCompleted directly.
     */
    @Test
    public void anAutomaticallyReadCodeSignsInOnce() throws Exception {
        SendSmsActivity activity = openSms("+213555000001");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthSms");
        // The greedy ".* for " strips everything up to the last " for ", leaving the verification
        // id at the end of the log message.
        String verificationId = logs.get(logs.size() - 1).msg.replaceAll(".* for ", "");
        Field callbacks = SendSmsActivity.class.getDeclaredField("mCallBack");
        callbacks.setAccessible(true);
        ((PhoneAuthProvider.OnVerificationStateChangedCallbacks) callbacks.get(activity))
                .onVerificationCompleted(PhoneAuthProvider.getCredential(verificationId, lastSmsCode()));
        // After the first stored user appears, 50 more looper turns let a second sign-in land if
        // the single completion set one off. Exactly one row must remain.
        idleUntil(() -> !storedUsers().isEmpty());
        TestHost.idleFor(50);
        assertEquals(1, storedUsers().size());
    }

    @Test
    public void smsCodeSendsANewDriverToRegistrationAndANetworkErrorOffersRetry() {
        SendSmsActivity activity = openSms("+213555000077");
        // Refreshing requests a new code, so two log entries exist, and lastSmsCode uses the
        // newest.
        activity.findViewById(R.id.image_refresh).performClick();
        assertEquals(2, ShadowLog.getLogsForTag("PhoneAuthSms").size());
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.input_sms)).setText(lastSmsCode());
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = nextActivity()) != null);
        assertEquals(AccountCheckActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("+213555000077", started[0].getStringExtra("telephone"));
        // The vehicle types end up in SendSmsActivity's static typeVoiture list, and a new number
        // stores no session.
        assertEquals(Arrays.asList("Berline", "Utilitaire", "Taxi"), SendSmsActivity.typeVoiture);
        assertTrue(storedUsers().isEmpty());

        // Stopping the server makes the next request fail at the network level, and the screen
        // must then show an alert titled with R.string.ERREUR.
        host.server.stop();
        activity = openSms("+213555000001");
        ((EditText) activity.findViewById(R.id.input_sms)).setText(lastSmsCode());
        String erreur = activity.getString(R.string.ERREUR);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && erreur.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void registrationNeedsNamesOfThreeCharactersThenStoresTheUserAndWaits() {
        // typeVoiture is static, so it is refilled here and this test does not depend on another
        // test having run first.
        SendSmsActivity.typeVoiture.clear();
        SendSmsActivity.typeVoiture.addAll(Arrays.asList("Berline", "Utilitaire", "Taxi"));
        Intent intent = new Intent(TestHost.app(), AccountCheckActivity.class).putExtra("telephone", "+213555000042");
        AccountCheckActivity activity = Robolectric.buildActivity(AccountCheckActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editText_nom)).setText("Al");
        ((EditText) activity.findViewById(R.id.editText_prenom)).setText("Amine");
        activity.findViewById(R.id.button_creer_compte).performClick();
        assertTrue(activity.findViewById(R.id.button_creer_compte).isEnabled());
        assertNull(host.server.driver("4"));

        activity.findViewById(R.id.editText_naissance).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May and the field reads "1990-05-07".
        picker.updateDate(1990, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-05-07", ((TextView) activity.findViewById(R.id.editText_naissance)).getText().toString());
        ((EditText) activity.findViewById(R.id.editText_nom)).setText("Bouzid");
        ((Spinner) activity.findViewById(R.id.editText_v_type)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.editText_sexe)).setSelection(1);
        activity.findViewById(R.id.button_creer_compte).performClick();
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = nextActivity()) != null);
        assertEquals(WaitActivity.class.getName(), started[0].getComponent().getClassName());
        Map<String, Object> driver = host.server.driver("4");
        // A newly registered driver is stored on the server with statut "Attente", and the app
        // moves to WaitActivity.
        assertEquals("Attente", driver.get("statut"));
        assertEquals("Bouzid", driver.get("nom"));
        assertEquals("1990-05-07", driver.get("date_naissance"));
        assertEquals("3", driver.get("v_type"));
        Utilisateur user = storedUsers().get(0);
        assertEquals("4", user.getIdUser());
        assertEquals("+213555000042", user.getTel());
        assertEquals("2", user.getSexe());
    }

    @Test
    public void waitAndConditionScreensShowTheirTextAndConditionsOpenFromTheFirstScreens() {
        WaitActivity wait = Robolectric.buildActivity(WaitActivity.class).setup().get();
        // texts() gathers only visible non-empty TextViews, so the waiting message must actually
        // be on screen.
        assertTrue(TestHost.texts(wait).contains(wait.getString(R.string.attente_validation)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The conditions link on both the start screen and the phone screen must open
        // ConditionActivity.
        main.findViewById(R.id.condition_text).performClick();
        assertEquals(ConditionActivity.class.getName(), nextActivity().getComponent().getClassName());
        PutPhoneActivity phone = Robolectric.buildActivity(PutPhoneActivity.class).setup().get();
        phone.findViewById(R.id.condition_text).performClick();
        Intent intent = nextActivity();
        assertEquals(ConditionActivity.class.getName(), intent.getComponent().getClassName());
        ConditionActivity conditions = Robolectric.buildActivity(ConditionActivity.class, intent).setup().get();
        assertTrue(TestHost.texts(conditions).contains(conditions.getString(R.string.conditions_text)));
        // The back image only has to finish the activity; isFinishing confirms it.
        conditions.findViewById(R.id.image_back).performClick();
        assertTrue(conditions.isFinishing());
    }
}
