/*
 * Robolectric tests of the driver's rides list (CoursesActivity) and account screen
 * (AccountActivity), run against the BackendServer that the TestHost rule starts for each test.
 * The rides test first changes server state with plain HTTP posts. It then builds the list for two
 * drivers and checks each row's badge drawable and the empty-list text. The profile test opens the
 * account screen from PageActivity's drawer, returns a picked image through an activity result and
 * saves edits. It then checks the server record, the still-open PageActivity header and the
 * locally stored user. Server answers land on the main looper later, so each check waits through
 * idleUntil.
 */
package com.dz.vitvit.chauffeur;

import static com.dz.vitvit.chauffeur.TestHost.idleUntil;
import static com.dz.vitvit.chauffeur.TestHost.nextActivity;
import static com.dz.vitvit.chauffeur.TestHost.shown;
import static com.dz.vitvit.chauffeur.TestHost.storedUsers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dz.vitvit.chauffeur.bdd.Utilisateur;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** The rides list, and the profile with its photo. */
@RunWith(RobolectricTestRunner.class)
public class RidesAndProfileTest {
    /**
     * The rule starts the server from its seed before every test and stops it after, so a post
     * made here cannot affect another test.
     */
    @Rule
    public TestHost host = new TestHost();

    /**
     * Builds CoursesActivity for one driver id, passed under the extra key "id_chauffaur", and
     * returns it once the list has an adapter.
     */
    private static CoursesActivity rides(String driver) {
        Intent intent = new Intent(TestHost.app(), CoursesActivity.class).putExtra("id_chauffaur", driver);
        CoursesActivity activity = Robolectric.buildActivity(CoursesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_course);
        // The adapter stays null until the server's answer is handled, and idleUntil gives up with
        // an AssertionError after its 400 rounds.
        idleUntil(() -> list.getAdapter() != null);
        return activity;
    }

    @Test
    public void ridesListShowsBadgesOrTheEmptyText() throws IOException {
        // Both posts read the full response before returning, so the server has handled them
        // before rides() builds the screen and asks for the list.
        host.post("update_disponibilite", "{\"id\":\"1\",\"dispo\":\"1\"}");
        host.post("accepte_course", "{\"id_chauffeur\":\"1\",\"id_course\":\"1\"}");
        CoursesActivity activity = rides("1");
        ListView list = activity.findViewById(R.id.list_course);
        ListAdapter adapter = list.getAdapter();
        // With the two posts above, driver 1 is expected to have exactly three rides.
        assertEquals(3, adapter.getCount());
        int[] badges = new int[3];
        for (int i = 0; i < 3; i++) {
            TextView badge = adapter.getView(i, null, list).findViewById(R.id.course_badge);
            // getCreatedFromResId gives the drawable resource the badge background was inflated
            // from, so rows are compared by resource id rather than by pixels.
            badges[i] = shadowOf(badge.getBackground()).getCreatedFromResId();
            // Only a badge reading "En cours" has its text colour checked; other badges are
            // checked by background alone.
            if (badge.getText().toString().equals("En cours")) {
                assertEquals(Color.BLACK, badge.getCurrentTextColor());
            }
        }
        // Both arrays are sorted, so the check ignores row order and only requires each of the
        // three badge drawables to appear once.
        java.util.Arrays.sort(badges);
        int[] expected = {R.drawable.badge_terminer, R.drawable.badge_annuler, R.drawable.badge_attention};
        java.util.Arrays.sort(expected);
        // Comparing the string forms puts both full arrays in the failure message.
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(badges));
        TextView first = adapter.getView(0, null, list).findViewById(R.id.course_montant);
        assertTrue(first.getText().toString().endsWith("DZ"));
        // A list with rows must keep the empty text hidden; shown() looks only at the view's own
        // visibility flag.
        assertFalse(shown(activity.findViewById(R.id.text_no_items)));

        // rides("2") still waits for an adapter, so an empty result must also set one; then the
        // empty text has to be visible.
        assertTrue(shown(rides("2").findViewById(R.id.text_no_items)));
    }

    @Test
    public void profileShowsTheServerDataAndSavesEditsAndPhoto() throws IOException {
        PageActivity page = MainScreenTest.open("1");
        // The drawer is used only after image_location has become disabled, which this test treats
        // as the main screen having settled.
        idleUntil(() -> !page.findViewById(R.id.image_location).isEnabled());
        ((com.google.android.material.navigation.NavigationView) page.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_slideshow, 0);
        // The navigation item's intent is taken from the shadow application and replayed into
        // buildActivity, so AccountActivity gets the same extras.
        Intent intent = nextActivity();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        EditText model = account.findViewById(R.id.editText_model_update);
        // The expected model is read from the server's record for driver 1 rather than written as
        // a literal, so the seed can change without editing this line.
        idleUntil(() -> model.getText().toString().equals(host.server.driver("1").get("v_model")));
        assertEquals("Benali", ((EditText) account.findViewById(R.id.editText_nom_update)).getText().toString());

        account.findViewById(R.id.image_profile).performClick();
        Intent picker = nextActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The document picker hands back a picture the phone holds.
        Uri picture = Uri.parse("android.resource://" + account.getPackageName() + "/" + R.drawable.location_client);
        // receiveResult delivers RESULT_OK with the URI to the activity's result handler, as if
        // the document picker had returned.
        shadowOf(account).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        // The photo is read after picking but before saving, so the later assertNotEquals shows
        // that the save sent a new image.
        String photoBefore = (String) host.server.driver("1").get("image");

        ((EditText) account.findViewById(R.id.editText_nom_update)).setText("Benaissa");
        model.setText("Sandero");
        account.findViewById(R.id.button_update_compte).performClick();
        TextView header = page.findViewById(R.id.nom_prenom_user);
        // The header of the earlier PageActivity must become the new surname followed by the
        // unchanged first name "Karim".
        idleUntil(() -> header.getText().toString().equals("Benaissa Karim"));
        assertEquals("Sandero", host.server.driver("1").get("v_model"));
        assertNotEquals(photoBefore, host.server.driver("1").get("image"));
        // After saving, the local session row carries the new surname, while phone and the sexe
        // value stay as they were.
        Utilisateur user = storedUsers().get(0);
        assertEquals("Benaissa", user.getNom());
        assertEquals("+213555000001", user.getTel());
        assertEquals("1", user.getSexe());
    }
}
