/*
 * Robolectric tests of PageActivity's start-up and everyday controls against the server held by
 * the TestHost rule. open() saves a user and builds the activity, while online() and offline() add
 * a server availability and wait for it to show; CourseTest reuses open, online, map and started.
 * started() and stopped() drain Robolectric's queues of service intents, so each call only sees
 * what happened since the previous one, and the tests use this to check when course polling is
 * started or stopped.
 */
package com.dz.vitvit.chauffeur;

import static com.dz.vitvit.chauffeur.TestHost.LAT;
import static com.dz.vitvit.chauffeur.TestHost.LNG;
import static com.dz.vitvit.chauffeur.TestHost.idleUntil;
import static com.dz.vitvit.chauffeur.TestHost.nextActivity;
import static com.dz.vitvit.chauffeur.TestHost.shown;
import static com.dz.vitvit.chauffeur.TestHost.storedUsers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dz.vitvit.chauffeur.service.CheckCourseServiceOld;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.mikhaellopez.circularimageview.CircularImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The main screen's start, availability, drawer, log out, quit, restart. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TestHost host = new TestHost();

    /**
     * Saves the user with the phone "+21355500000" followed by the id, so id "1" gives
     * "+213555000001"; setup() then drives the activity through to resumed.
     */
    static PageActivity open(String id) {
        TestHost.storeUser(id, "+21355500000" + id, "Benali", "Karim");
        TestHost.runningTask(PageActivity.class);
        return Robolectric.buildActivity(PageActivity.class).setup().get();
    }

    static GoogleMap map(PageActivity page) {
        // The map comes only through getMapAsync, so the callback stores it in a one-slot array,
        // which a lambda may write to, and the loop waits until it is set.
        SupportMapFragment fragment = (SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.maps);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        idleUntil(() -> map[0] != null);
        return map[0];
    }

    /** Whether the app started this service since the last call. */
    static boolean started(Class<?> service) {
        boolean found = false;
        // Keeps reading after a match, with |= instead of a return, so the whole queue is drained
        // and a later call does not see these starts again.
        for (Intent i; (i = shadowOf(TestHost.app()).getNextStartedService()) != null; ) {
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(service.getName());
        }
        return found;
    }

    /**
     * Same draining loop as started, over stopped services.
     */
    static boolean stopped(Class<?> service) {
        boolean found = false;
        for (Intent i; (i = shadowOf(TestHost.app()).getNextStoppedService()) != null; ) {
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(service.getName());
        }
        return found;
    }

    /** A validated driver whom the server holds as available, on the main screen. */
    static PageActivity online(TestHost host) throws IOException {
        // The server is told the driver is available before the screen opens, so start-up sees
        // etatActive 1 and draws the driver marker.
        host.post("update_disponibilite", "{\"id\":\"1\",\"dispo\":\"1\"}");
        PageActivity page = open("1");
        GoogleMap map = map(page);
        idleUntil(() -> PageActivity.etatActive == 1 && !map.getMarkers().isEmpty());
        return page;
    }

    private static PageActivity offline() {
        PageActivity page = open("1");
        // A disabled locate button is the sign that the screen has settled as unavailable.
        idleUntil(() -> !page.findViewById(R.id.image_location).isEnabled());
        return page;
    }

    @Test
    public void startShowsTheDriverAndAppliesTheServerStatus() throws IOException {
        PageActivity page = online(host);
        assertEquals("Benali Karim", ((TextView) page.findViewById(R.id.nom_prenom_user)).getText().toString());
        assertEquals("+213555000001", ((TextView) page.findViewById(R.id.tel_user)).getText().toString());
        CircularImageView photo = page.findViewById(R.id.imageView);
        // Waits until the photo view holds a bitmap 4 pixels wide, the image loaded for this
        // driver.
        idleUntil(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 4);
        assertEquals(new LatLng(LAT, LNG), map(page).getMarkers().get(0).getPosition());
        assertTrue(started(CheckCourseServiceOld.class));
        assertEquals("1", storedUsers().get(0).getToken());

    }

    @Test
    public void blockedOrUnknownDriverIsLoggedOutAndAWaitingOneWaits() {
        // Ids "3" and "99" both end with the stored user removed and the start screen opened; the
        // toast checked after the loop is the one left by "99", the last id.
        for (String id : new String[]{"3", "99"}) {
            open(id);
            idleUntil(() -> storedUsers().isEmpty());
            assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        }
        assertEquals(TestHost.app().getString(R.string.ERROR_UNKOW), ShadowToast.getTextOfLatestToast());
        // Id "2" is sent to the waiting screen instead, and its stored user stays.
        open("2");
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = nextActivity()) != null);
        assertEquals(WaitActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(1, storedUsers().size());
    }

    @Test
    public void startRestoresTheCourseInProgress() throws IOException {
        // accepting left the driver unavailable
        host.post("update_disponibilite", "{\"id\":\"1\",\"dispo\":\"0\"}");
        // Course 1 is accepted on the server before the screen opens, so start-up must rebuild the
        // second panel from the server alone.
        host.post("accepte_course", "{\"id_chauffeur\":\"1\",\"id_course\":\"1\"}");
        PageActivity page = open("1");
        // Also waits for the course's lat on the server to become LAT, the GPS position, so
        // start-up has resumed sending the driver position for course 1.
        idleUntil(() -> shown(page.findViewById(R.id.view_etap_2)) && String.valueOf(LAT).equals(host.server.course("1").get("lat")));
        assertEquals("Kaci Amina", ((TextView) page.findViewById(R.id.nom_prenom_client_target)).getText().toString());
        assertEquals(new LatLng(36.7856, 3.0608), map(page).getMarkers().get(0).getPosition());

        host.post("declarer_course_commencee_chauffeur", "{\"id_course\":\"1\"}");
        // A fresh activity, built after the server marks the trip started, must open on the third
        // panel instead.
        PageActivity trip = Robolectric.buildActivity(PageActivity.class).setup().get();
        idleUntil(() -> shown(trip.findViewById(R.id.view_etap_3)));
        assertEquals(host.server.course("1").get("arrivee_longue"),
                ((TextView) trip.findViewById(R.id.text_adresse_arr_etap_3)).getText().toString());
    }

    @Test
    public void goOnlineLocateMeAndGoOffline() {
        PageActivity page = offline();
        GoogleMap map = map(page);
        page.findViewById(R.id.image_active).performClick();
        // One tap on image_active flips availability, on screen as etatActive and on the server as
        // "1".
        idleUntil(() -> PageActivity.etatActive == 1 && map.getMarkers().size() == 1);
        assertEquals("1", host.server.driver("1").get("disponible"));
        assertEquals(new LatLng(LAT, LNG), map.getMarkers().get(0).getPosition());
        assertTrue(started(CheckCourseServiceOld.class));

        TestHost.gps(true, 36.75, 3.05);
        // Locate moves the single marker and the camera to the new GPS point rather than adding a
        // second marker.
        page.findViewById(R.id.image_location).performClick();
        idleUntil(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().latitude == 36.75);
        assertEquals(new LatLng(36.75, 3.05), map.getCameraTarget());

        // The second tap undoes it all: "0" on the server, no markers, polling stopped.
        page.findViewById(R.id.image_active).performClick();
        idleUntil(() -> PageActivity.etatActive == 0);
        assertEquals("0", host.server.driver("1").get("disponible"));
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(stopped(CheckCourseServiceOld.class));
    }

    @Test
    public void drawerOpensRidesAndConditionsAndLogsOut() {
        PageActivity page = offline();
        NavigationView navigation = page.findViewById(R.id.nav_view);
        ((DrawerLayout) page.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        navigation.getMenu().performIdentifierAction(R.id.nav_home, 0);
        Intent rides = nextActivity();
        assertEquals(CoursesActivity.class.getName(), rides.getComponent().getClassName());
        // The rides screen receives the driver id under the extra key "id_chauffaur"; a screen
        // reading another spelling would not find it.
        assertEquals("1", rides.getStringExtra("id_chauffaur"));
        navigation.getMenu().performIdentifierAction(R.id.politique, 0);
        assertEquals(ConditionActivity.class.getName(), nextActivity().getComponent().getClassName());

        navigation.getMenu().performIdentifierAction(R.id.nav_log_out, 0);
        // Confirming the log-out dialog clears the stored user, stops polling and returns to the
        // start screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the confirmation queued before their effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storedUsers().isEmpty());
        assertTrue(stopped(CheckCourseServiceOld.class));
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceThenYesGoesOfflineAndCloses() throws IOException {
        PageActivity page = online(host);
        // The first back press only warns with a toast, and the activity goes on.
        page.onBackPressed();
        assertEquals(page.getString(R.string.Avert_quitter), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        // The second press asks for confirmation; yes makes the driver unavailable on the server,
        // stops polling and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(page::isFinishing);
        assertEquals("0", host.server.driver("1").get("disponible"));
        assertTrue(stopped(CheckCourseServiceOld.class));
    }

    @Test
    public void closingTheMainScreenRestartsPolling() {
        open("1");
        // The activity from open() is left alone; this second one, with the driver unavailable,
        // starts no polling before it is destroyed.
        ActivityController<PageActivity> controller = Robolectric.buildActivity(PageActivity.class).setup();
        idleUntil(() -> !controller.get().findViewById(R.id.image_location).isEnabled());
        assertFalse(started(CheckCourseServiceOld.class));
        // Destroying it must start polling again once the main looper has run.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(CheckCourseServiceOld.class));
    }
}
