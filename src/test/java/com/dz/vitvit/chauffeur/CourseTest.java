/*
 * Robolectric tests that walk PageActivity through a course against the server held by the
 * TestHost rule, checking both the screen and what the server recorded. The helpers build on each
 * other: offer() brings an available driver to an offer, accepted() taps accept on it, and
 * onTrip() then starts the trip. Each waits with idleUntil until the panel and the map show the
 * expected state. Course polling is started by hand and stopped again in poll(), and the tests
 * read PageActivity's static courseDispo and etatActive directly between steps.
 */
package com.dz.vitvit.chauffeur;

import static com.dz.vitvit.chauffeur.MainScreenTest.map;
import static com.dz.vitvit.chauffeur.MainScreenTest.started;
import static com.dz.vitvit.chauffeur.TestHost.LAT;
import static com.dz.vitvit.chauffeur.TestHost.LNG;
import static com.dz.vitvit.chauffeur.TestHost.idleUntil;
import static com.dz.vitvit.chauffeur.TestHost.nextActivity;
import static com.dz.vitvit.chauffeur.TestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dz.vitvit.chauffeur.Commune.CommunConfigAndFonction;
import com.dz.vitvit.chauffeur.service.CheckCourseServiceOld;
import com.dz.vitvit.chauffeur.service.UpdatePositionChauffeurService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/** A course: an offer, accept or decline, cancel, the trip, its end and rating, call and navigation. */
@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    /**
     * JUnit builds a new test instance, and so a new TestHost, for each test method; host.server
     * and host.post reach the server the app talks to.
     */
    @Rule
    public TestHost host = new TestHost();

    /**
     * Casts the view, so an id that is not a TextView throws ClassCastException rather than
     * failing an assertion.
     */
    private static String text(PageActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Course polling, as the app starts it, runs until the offer panel shows, then is stopped. */
    private static void poll(PageActivity page) {
        // Lowered before the service is created so that the offer shows after a short wait; the
        // field is static and stays at 50 after this call.
        CommunConfigAndFonction.time_to_search_course = 50;
        // create() runs only onCreate, so whatever onCreate schedules is the polling under test;
        // no start command is sent.
        ServiceController<CheckCourseServiceOld> polling = Robolectric.buildService(CheckCourseServiceOld.class).create();
        idleUntil(() -> shown(page.findViewById(R.id.view_etap_1)));
        polling.destroy();
        // polls sent before the timer stopped still answer: they land before the test goes on
        TestHost.idleFor(30);
    }

    /**
     * An available driver from MainScreenTest.online, with the first offer on screen.
     */
    private PageActivity offer() throws IOException {
        PageActivity page = MainScreenTest.online(host);
        poll(page);
        return page;
    }

    /**
     * Waits for both the second panel and a drawn route, so callers can read the map's polyline
     * without waiting again.
     */
    private PageActivity accepted() throws IOException {
        PageActivity page = offer();
        page.findViewById(R.id.button_accepter_course).performClick();
        idleUntil(() -> shown(page.findViewById(R.id.view_etap_2)) && !map(page).getPolylines().isEmpty());
        return page;
    }

    /**
     * Two markers show that the trip panel is fully drawn; the second of them is the trip's end,
     * as startingTheTripShowsBothEndsAndSendsThePosition checks.
     */
    private PageActivity onTrip() throws IOException {
        PageActivity page = accepted();
        page.findViewById(R.id.button_signaler_arriver).performClick();
        idleUntil(() -> shown(page.findViewById(R.id.view_etap_3)) && map(page).getMarkers().size() == 2);
        return page;
    }

    @Test
    public void pollingShowsTheNearestOfferFromTheServerAndStopsWhenStopped() throws Exception {
        PageActivity page = offer();
        // The server's own record of the offered course is the reference for every text on the
        // panel.
        Map<String, Object> course = host.server.course(PageActivity.courseDispo.getId_course());
        // The panel shows the amount with " DZ" appended, so a montant of 500 reads "500 DZ".
        assertEquals(course.get("montant") + " DZ", text(page, R.id.text_cout_accepter));
        assertEquals(course.get("depart_longue"), text(page, R.id.adress_depart_accepter));
        assertEquals(course.get("arrivee_longue"), text(page, R.id.adress_arriver_accepter));
        assertEquals(course.get("temp"), text(page, R.id.text_temp_accepter));
        // Course "2" is the one the server offers here, and the other tests rely on this when they
        // read course "2".
        assertEquals("2", PageActivity.courseDispo.getId_course());
        assertEquals(5f, ((RatingBar) page.findViewById(R.id.evaluation_client_accepter)).getRating(), 0f);

        // Moves the GPS after polling was destroyed; the driver record still holding the first LAT
        // shows that no poll sent the new position.
        TestHost.gps(true, 36.70, 3.00);
        TestHost.idleFor(50);
        assertEquals(String.valueOf(LAT), host.server.driver("1").get("lat"));
    }

    @Test
    public void acceptShowsTheClientAndTheRoute() throws IOException {
        PageActivity page = accepted();
        Map<String, Object> course = host.server.course("2");
        assertEquals("acceptee", course.get("etat"));
        assertEquals("1", course.get("id_chauffeur"));
        GoogleMap map = map(page);
        // Builds the pickup point from the server's text coordinates; the second marker must sit
        // there, and the route must run from the driver's GPS position LAT, LNG straight to it.
        LatLng client = new LatLng(Double.parseDouble((String) course.get("dep_lat")), Double.parseDouble((String) course.get("dep_lng")));
        assertEquals(client, map.getMarkers().get(1).getPosition());
        assertEquals(Arrays.asList(new LatLng(LAT, LNG), client), map.getPolylines().get(0).getPoints());
        assertEquals(PageActivity.courseDispo.getNom_passager(), text(page, R.id.nom_prenom_client_target));
        assertFalse(shown(page.findViewById(R.id.view_etap_1)));
        // Accepting also makes the driver unavailable, which shows as etatActive dropping to 0.
        idleUntil(() -> PageActivity.etatActive == 0);
    }

    @Test
    public void declinedOfferIsNotOfferedAgain() throws IOException {
        PageActivity page = offer();
        String declined = PageActivity.courseDispo.getId_course();
        page.findViewById(R.id.button_decliner_course).performClick();
        // Declining clears courseDispo and hides the panel, and then polling is started again.
        idleUntil(() -> PageActivity.courseDispo == null && !shown(page.findViewById(R.id.view_etap_1)));
        assertTrue(started(CheckCourseServiceOld.class));
        // Polling again must not bring back the declined id, and accepting that new offer must
        // still work.
        poll(page);
        assertNotEquals(declined, PageActivity.courseDispo.getId_course());

        page.findViewById(R.id.button_accepter_course).performClick();
        idleUntil(() -> shown(page.findViewById(R.id.view_etap_2)) && PageActivity.etatActive == 0);
        assertFalse(shown(page.findViewById(R.id.view_etap_1)));
    }

    @Test
    public void aNetworkErrorOnAcceptLeavesDeclineUsable() throws IOException {
        PageActivity page = offer();
        // Stopping the server makes the accept request fail; the button, disabled during the
        // request, must come back, with decline still usable.
        host.server.stop();
        page.findViewById(R.id.button_accepter_course).performClick();
        idleUntil(() -> page.findViewById(R.id.button_accepter_course).isEnabled());
        assertTrue(page.findViewById(R.id.button_decliner_course).isEnabled());
    }

    @Test
    public void aNetworkErrorOnStartingTheTripLeavesCancelUsable() throws IOException {
        PageActivity page = accepted();
        // Same failure on the arrival step: once its button is enabled again, cancel must be
        // enabled too.
        host.server.stop();
        page.findViewById(R.id.button_signaler_arriver).performClick();
        idleUntil(() -> page.findViewById(R.id.button_signaler_arriver).isEnabled());
        assertTrue(page.findViewById(R.id.button_decliner_arriver).isEnabled());
    }

    @Test
    public void cancelSendsTheReason() throws IOException {
        PageActivity page = accepted();
        page.findViewById(R.id.button_decliner_arriver).performClick();
        assertTrue(shown(page.findViewById(R.id.view_etap_4)));
        ((RadioGroup) page.findViewById(R.id.radio_annuler)).check(R.id.choix_annuler_2);
        ((EditText) page.findViewById(R.id.text_commentaire_annuler)).setText("Client absent");
        // The second radio choice reaches the server as motif "2", next to the free comment.
        page.findViewById(R.id.button_envoyer_annuler).performClick();
        idleUntil(() -> !shown(page.findViewById(R.id.view_etap_4)));
        Map<String, Object> course = host.server.course("2");
        assertEquals("annulee", course.get("etat"));
        assertEquals("2", course.get("motif"));
        assertEquals("Client absent", course.get("commentaire"));
        // Cancelling clears every marker from the map.
        assertTrue(map(page).getMarkers().isEmpty());
    }

    @Test
    public void startingTheTripShowsBothEndsAndSendsThePosition() throws IOException {
        PageActivity page = onTrip();
        Map<String, Object> course = host.server.course("2");
        assertEquals("commencee", course.get("etat"));
        GoogleMap map = map(page);
        LatLng end = new LatLng(Double.parseDouble((String) course.get("arr_lat")), Double.parseDouble((String) course.get("arr_lng")));
        // Index 1 is the trip's end; the route is waited for separately, since it may be drawn
        // after the markers.
        assertEquals(end, map.getMarkers().get(1).getPosition());
        idleUntil(() -> !map.getPolylines().isEmpty());
        assertEquals(end, map.getPolylines().get(0).getPoints().get(1));
        assertTrue(started(UpdatePositionChauffeurService.class));

        // Sets the GPS before creating the position service, so its first report carries 36.76,
        // 3.07; the server stores them as the text "36.76" and "3.07".
        TestHost.gps(true, 36.76, 3.07);
        ServiceController<UpdatePositionChauffeurService> position = Robolectric.buildService(UpdatePositionChauffeurService.class).create();
        idleUntil(() -> "36.76".equals(host.server.course("2").get("lat")));
        assertEquals("3.07", host.server.course("2").get("lng"));
        position.destroy();
    }

    @Test
    public void finishingTheTripEndsTheCourse() throws IOException {
        PageActivity page = onTrip();
        page.findViewById(R.id.button_terminer_evaluation).performClick();
        idleUntil(() -> !shown(page.findViewById(R.id.view_etap_3)));
        assertEquals("terminee", host.server.course("2").get("etat"));
        // Finishing a trip starts course polling again.
        assertTrue(started(CheckCourseServiceOld.class));
    }

    @Test
    public void finishingATripTheServerHoldsAsFinishedLeavesFinishUsable() throws IOException {
        PageActivity page = onTrip();
        // the answer to an earlier tap was lost on the way
        host.post("declarer_course_terminee_chauffeur", "{\"id_course\":\"2\"}");
        // The server already holds the course as finished, so this tap gets the ERROR toast, and
        // the button must stay enabled for another try.
        page.findViewById(R.id.button_terminer_evaluation).performClick();
        idleUntil(() -> page.getString(R.string.ERROR).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page.findViewById(R.id.button_terminer_evaluation).isEnabled());
    }

    @Test
    public void ratingTheClientReachesTheServer() throws IOException {
        PageActivity page = onTrip();
        page.findViewById(R.id.button_evaluation_client).performClick();
        assertTrue(shown(page.findViewById(R.id.view_etap_5)));
        ((RatingBar) page.findViewById(R.id.ratingBar_client_evaluation)).setRating(4);
        ((EditText) page.findViewById(R.id.commentaire_evaluation)).setText("Très poli");
        page.findViewById(R.id.button_envoyer_evaluation_client).performClick();
        idleUntil(() -> !shown(page.findViewById(R.id.view_etap_5)));
        Map<String, Object> course = host.server.course("2");
        // setRating(4) gives a float rating of 4.0f, which reaches the server as the text "4.0";
        // rating from the trip panel also finishes the course, as etat "terminee" shows.
        assertEquals("4.0", course.get("note_client"));
        assertEquals("Très poli", course.get("commentaire_client"));
        assertEquals("terminee", course.get("etat"));
    }

    @Test
    public void callAndNavigationOpenTheDialerAndTheMapsApp() throws IOException {
        PageActivity page = accepted();
        page.findViewById(R.id.image_call).performClick();
        // nextActivity() takes the next started activity intent, so each call here checks the
        // activity opened by the click just before it.
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.fromParts("tel", "+213661000002", null), dial.getData());
        page.findViewById(R.id.image_direction).performClick();
        Intent navigation = nextActivity();
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        // Before the trip, navigation goes to the departure address; after the trip starts,
        // image_direction_2 goes to the arrival address.
        assertEquals("google.navigation:q=" + PageActivity.courseDispo.getDepart_longue(), navigation.getData().toString());

        page.findViewById(R.id.button_signaler_arriver).performClick();
        idleUntil(() -> shown(page.findViewById(R.id.view_etap_3)));
        page.findViewById(R.id.image_direction_2).performClick();
        assertEquals("google.navigation:q=" + PageActivity.courseDispo.getArrivee_longue(), nextActivity().getData().toString());
    }
}
