/*
 * Provides a JUnit rule and static helpers shared by the tests and the start class. before()
 * starts BackendServer on a free port from the seed file and writes its address into
 * CommunConfigAndFonction's static url fields. It then grants location permissions and turns GPS
 * on at LAT/LNG, and after() stops the server. The static helpers set device state through
 * Robolectric shadows, read and write the local session through UtilisateurRepository, and pump
 * the main looper while server replies arrive. post() builds its URL from the same static field,
 * so it works only once before() has run.
 */
package com.dz.vitvit.chauffeur;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dz.vitvit.chauffeur.Commune.CommunConfigAndFonction;
import com.dz.vitvit.chauffeur.bdd.Utilisateur;
import com.dz.vitvit.chauffeur.bdd.UtilisateurRepository;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The host's part, shared by the tests and the start: the back-end stand-in started with its seed
 * and pointed at by the app's two settings, location granted, GPS on at a location, the running
 * tasks, and a bounded idle of the main looper while the server answers.
 */
public class TestHost extends ExternalResource {
    /**
     * These fixed coordinates become the GPS provider's last known location at the start of each
     * test.
     */
    public static final double LAT = 36.77;
    public static final double LNG = 3.06;
    /**
     * Public so tests can read driver records and stop the server to force network failures.
     */
    public BackendServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, which getPort then reports for the URLs.
        server = BackendServer.start(0, "stubs/backend/seed.json");
        String base = "http://127.0.0.1:" + server.getPort();
        // The app reads these static fields, so they must be set before any activity is built.
        CommunConfigAndFonction.url = base + "/restfull_chauffeur/";
        CommunConfigAndFonction.url_2 = base + "/restfull/show_image_passager?id=";
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // GPS is on by default; a test calling gps(false, ...) changes that for the rest of the
        // test only.
        gps(true, LAT, LNG);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the GPS provider's enabled flag and its last known location. The fix is stamped with
     * the current time.
     */
    public static void gps(boolean on, double lat, double lng) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The task list a phone's ActivityManager gives, with the activity at its base. */
    public static void runningTask(Class<?> base) {
        // Builds a single task whose base and top activity are both the given class, then installs
        // it as the ActivityManager's task list.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app(), base);
        task.topActivity = task.baseActivity;
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    /**
     * Each call opens a new repository on the app's database name and version, with null passed as
     * the third argument.
     */
    public static UtilisateurRepository repository() {
        return new UtilisateurRepository(app(), CommunConfigAndFonction.bdName, null, CommunConfigAndFonction.dataBaseVersion);
    }

    /** A session as SendSmsActivity stores it for a known driver. */
    public static void storeUser(String id, String tel, String nom, String prenom) {
        Utilisateur utilisateur = new Utilisateur();
        utilisateur.setIdUser(id);
        utilisateur.setTel(tel);
        utilisateur.setNom(nom);
        utilisateur.setPrenom(prenom);
        // Every session stored here gets sexe "1" and an empty token, whatever the caller passes.
        utilisateur.setSexe("1");
        utilisateur.setToken("");
        repository().create(utilisateur);
    }

    public static List<Utilisateur> storedUsers() {
        return repository().findAllUtilisateur();
    }

    /**
     * Runs up to 400 rounds of idle, check, then a 10 ms sleep, about four seconds in all. The
     * sleep gives the server threads time to answer, because their callbacks only run on the next
     * idle. The condition is checked only after an idle, so even a condition already true costs
     * one pass.
     */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reaching here means the condition never held, and the test fails with this message.
        throw new AssertionError("not reached while the main looper ran");
    }

    /** Runs the main looper for a while, so that answers already on their way land. */
    public static void idleFor(int turns) {
        for (int i = 0; i < turns; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Only the view's own flag is checked; a hidden parent does not make this false.
     */
    public static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** The texts a person sees on the screen. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * isShown covers the whole ancestor chain, so a hidden subtree is skipped entirely. Texts are
     * gathered depth first in child order, and empty TextViews are left out.
     */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The next activity the app started, or null. */
    public static Intent nextActivity() {
        // Each call removes the intent it returns, so a second call gives the next started
        // activity or null.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Sets the server's state the way another client of it would, through its API. */
    public void post(String endpoint, String json) throws IOException {
        // The URL comes from the static field set in before(), so the request goes to the same
        // server the app uses.
        HttpURLConnection connection = (HttpURLConnection) new URL(CommunConfigAndFonction.url + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the whole response makes post() return only after the server has handled the
        // request. getInputStream throws IOException on an HTTP error status, so a refused post
        // fails the test.
        connection.getInputStream().readAllBytes();
        connection.disconnect();
    }
}
