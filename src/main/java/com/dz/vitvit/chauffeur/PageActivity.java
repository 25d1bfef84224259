/*
 * Runs the driver's main screen. It loads the stored user, asks the server for the account state
 * and any course in progress, and lets the driver switch availability. It shows a map with the
 * driver position, client markers and a driving route. A course moves through panels view_etap_1
 * to view_etap_5 (offer, heading to the client, ride, cancel reason, client rating). Each step
 * posts JSON with Volley, reads the reply with Jackson and advances only on status "OK". Static
 * fields hold the map, markers, panels, userSession and courseDispo, so static methods work
 * without an instance, but only after onCreate and onMapReady have filled them.
 */
package com.dz.vitvit.chauffeur;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.dz.vitvit.chauffeur.Commune.CommunConfigAndFonction;
import com.dz.vitvit.chauffeur.bdd.Utilisateur;
import com.dz.vitvit.chauffeur.bdd.UtilisateurRepository;
import com.dz.vitvit.chauffeur.service.CheckCourseServiceOld;
import com.dz.vitvit.chauffeur.service.StartServiceAfterInstall;
import com.dz.vitvit.chauffeur.service.UpdatePositionChauffeurService;
// the ringtone that course polling plays for an offer
import static com.dz.vitvit.chauffeur.service.CheckCourseServiceOld.ringtone;
import com.dz.vitvit.chauffeur.vo.AccepteDeclineCourseVo;
import com.dz.vitvit.chauffeur.vo.CourseConcerneVo;
import com.dz.vitvit.chauffeur.vo.EtatAccountVo;
import com.dz.vitvit.chauffeur.vo.ResponceAccepteDeclineVo;
import com.dz.vitvit.chauffeur.vo.ResponceVo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the click, drawer, map, routing and location-client callbacks itself, so this one
 * instance is the listener handed to each of those sources.
 */
public class PageActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        OnMapReadyCallback, RoutingListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Availability toggle. switchActive and switchActive2 paint its background red when etatActive
     * is 0 and with the accept drawable otherwise.
     */
    private ImageButton image_active = null;
    /**
     * Recenter button. It is disabled while etatActive is 0, enabled otherwise, and made visible
     * again when an offer or a cancellation closes.
     */
    private static ImageButton image_location = null;
    /**
     * Shared spinner. It is shown when a request or a location lookup starts and hidden in the
     * reply and error handlers.
     */
    private ProgressBar progress_main = null;
    /**
     * Local store of the logged-in user, opened in onCreate before fetchProfile reads it. Its
     * updateToken method is used here to save the availability value next to the user id.
     */
    private UtilisateurRepository utilisateurRepository = null;
    /**
     * First stored user, set by fetchProfile and null until then. It is static so the static
     * position upload can check it. The click handlers that read getIdUser need it set.
     */
    public static Utilisateur userSession = null;
    /**
     * Availability as last confirmed by the server. 0 means unavailable; switchActive and
     * switchActive2 treat any other value as available.
     */
    public static int etatActive = 0;
    /**
     * Request code passed with the location permission request in onMapReady.
     */
    private static final int LOCATION_REQUEST = 500;
    /**
     * Drawer header views, bound in initMenuDrawer and filled by fetchProfile and getPhotoProfile.
     */
    public static CircularImageView imageView = null;
    public static TextView nom_prenom_user = null;
    public static TextView tel_user = null;
    /**
     * Wait dialog for checkAccountEtat. It is created on the first call and shown again on later
     * ones, so retries reuse one dialog.
     */
    private ProgressDialog dialogWaitContenuDossier = null;

    /**
     * Reverse geocoder for the origin marker title, rebuilt in initGoogleMap and in each
     * findMyLocation.
     */
    private static Geocoder geocoder = null;
    /**
     * Set only by onMapReady, which runs some time after getMapAsync. The marker, camera and route
     * code here dereferences it, so that code must not run before the map is ready.
     */
    private static GoogleMap map = null;
    /**
     * Options of the driver position marker; non-null means a position is known. It gates routing
     * in fetchEtape2 and accepteCourse and the upload in updatePositionChauffeurInCourse. initMap
     * and switchActive reset it to null.
     */
    private static MarkerOptions markerOrigin = null;
    /**
     * Zoom for close-up camera moves on the driver or a client; onMapReady uses 4 for the wide
     * first view.
     */
    private static float zoomLevel = 15.0f;
    private SupportMapFragment supportMapFragment = null;
    /**
     * Location client built by findMyLocation. A connected one is disconnected before a new one
     * replaces it, so the old client stops delivering callbacks to this activity.
     */
    private static GoogleApiClient mGoogleApiClient = null;

    /**
     * Offer panel (step 1) and its fields. They are static so fetchDataCourseConcerner and
     * closeDataCourse can fill and hide the panel without an instance.
     */
    private static LinearLayout view_etap_1 = null;
    private static TextView text_cout_accepter = null;
    private static TextView adress_depart_accepter = null;
    private static TextView adress_arriver_accepter = null;
    private static TextView nom_client_accepter = null;
    private static RatingBar evaluation_client_accepter = null;
    /**
     * Accept and decline buttons. Both are disabled while either request runs and re-enabled on
     * success, refusal, parse failure and network error alike.
     */
    private Button button_accepter_course = null;
    private Button button_decliner_course = null;

    /**
     * Heading-to-client panel (step 2): client name, phone, departure address and price.
     */
    private LinearLayout view_etap_2 = null;
    private TextView nom_prenom_client_target = null;
    private TextView client_adresse_target = null;
    private TextView text_cout_target = null;
    /**
     * Route lines now drawn on the map. They are replaced on each route result and removed by
     * initMap.
     */
    private List<Polyline> polylines = new ArrayList<Polyline>();

    /**
     * Course phase: 0 while driving to the client, 1 after commencerCourse succeeds.
     * onRoutingSuccess uses it to choose which two markers frame the camera.
     */
    private int etatDrive = 0;


    /**
     * Ride panel (step 3) with the departure and arrival addresses and the buttons to finish the
     * ride or open the rating.
     */
    private LinearLayout view_etap_3 = null;
    private TextView text_client_name_evaluation = null;
    private RatingBar ratingBar_client_evaluation = null;

    private EditText commentaire_evaluation = null;
    private Button button_terminer_evaluation = null;
    private Button button_evaluation_client = null;
    private Button button_decliner_arriver = null;
    private Button button_signaler_arriver = null;
    /**
     * The first back press only sets this and shows a warning; the next press opens the quit
     * dialog. It stays set until that dialog's no button clears it.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Departure and arrival addresses restored by checkAccountEtat. clientArr is the navigation
     * target when no arrival marker exists.
     */
    private String clientDep = "";
    private String clientArr = "";

    private TextView tel_client_target = null;

    private TextView text_adresse_dep_etap_3 = null;
    private TextView text_adresse_arr_etap_3 = null;
    /**
     * Cancel-reason panel (step 4) inputs, read by refuserCourse.
     */
    private RadioGroup radio_annuler = null;
    private TextView text_commentaire_annuler = null;
    private CoordinatorLayout view_etap_4 = null;
    private Button button_envoyer_annuler = null;
    private Button button_envoyer_evaluation_client = null;
    /**
     * Client rating panel (step 5), reached from step 3.
     */
    private CoordinatorLayout view_etap_5 = null;

    /**
     * Offer timing badge. Its text comes from the course, and its background depends on whether
     * that text equals maintenant.
     */
    private static TextView text_temp_accepter = null;

    /**
     * Client phone, assigned only in checkAccountEtat from the restored course. The call button
     * and step 2 use it.
     */
    public static String phone = "";
    /**
     * Course now offered or in progress. It is set by fetchDataCourseConcerner or
     * fetchEtatAccountEtCourse and nulled when a course is declined, cancelled, finished or rated.
     * fetchEtape2, fetchEtap3, commencerCourse, terminerCourse and evaluationClient read it
     * without a null check.
     */
    public static CourseConcerneVo courseDispo = null;

    /**
     * Set at the end of onCreate; this class never clears it.
     */
    public static boolean isStarted = false;
    /**
     * Visibility flag flipped by onResume and onPause through activityResumed and activityPaused.
     */
    public static boolean activityVisible;

    /**
     * Client photos for the offer, heading and rating panels, in that order.
     */
    private static CircularImageView profile_client_1 = null;
    private static CircularImageView profile_client_2 = null;
    private static CircularImageView profile_client_3 = null;

    /**
     * Each Marker is the map object added from the MarkerOptions of the same role: orgin from
     * markerOrigin (driver), clientM from markerClient (departure), clientM2 from markerClient2
     * (arrival). Replacing a pair nulls the options and removes the old marker first.
     */
    private static Marker orgin = null;
    private static Marker clientM = null;
    private static Marker clientM2 = null;
    private static MarkerOptions markerClient = null;
    private static MarkerOptions markerClient2 = null;
    /**
     * Receiver registered in lunchService and unregistered in onDestroy.
     */
    private StartServiceAfterInstall startServiceAfterInstall = null;
    /**
     * Action sent as a broadcast by onDestroy.
     */
    private String BROADCAST = "com.dz.vitvit.chauffeur.START_SERVICE";

    /**
     * Fallback course id for the accept, decline and cancel taps when courseDispo is null; this
     * class never assigns it.
     */
    private static String id_course = "";
    /**
     * Route line width, in screen pixels as PolylineOptions.width takes it.
     */
    private int widthLine = 15;
    private int EQUATOR_LENGTH = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        // The repository must exist before fetchProfile, the last step here, reads the stored user
        // from it.
        this.utilisateurRepository = new UtilisateurRepository(this.getApplicationContext(), CommunConfigAndFonction.bdName, null, CommunConfigAndFonction.dataBaseVersion);
        // Registered first so onDestroy can always unregister the same receiver; unregistering one
        // that was never registered would throw.
        lunchService();
        initMenuDrawer();
        initIhmTarget();
        initIhmButton();
        initGoogleMap();
        initAccepteCourse();
        initEvaluationClient();
        isStarted = true;
        // Runs last, because the account reply it triggers writes into the panels bound above and
        // may restore a course in progress.
        fetchProfile();
    }

    /**
     * Registers a StartServiceAfterInstall receiver at runtime for connectivity, airplane mode,
     * boot, unlock and screen-on actions. The registration lives until onDestroy unregisters it.
     */
    public void lunchService() {
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.AIRPLANE_MODE");
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        startServiceAfterInstall = new StartServiceAfterInstall();
        registerReceiver(startServiceAfterInstall, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered before the broadcast, so the receiver instance from lunchService does not
        // get the START_SERVICE action.
        unregisterReceiver(startServiceAfterInstall);
        sendBroadcast(new Intent(BROADCAST));
    }

    /**
     * Returns true when any running task has a base activity with the given class name, compared
     * case-insensitively. On recent platform versions getRunningTasks reports only this app's own
     * tasks.
     */
    protected Boolean isActivityRunning(Class activityClass) {
        ActivityManager activityManager = (ActivityManager) this.getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE))

            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))

                return true;

        return false;
    }

    /**
     * Stops the ringtone held by CheckCourseServiceOld when it exists and is playing; otherwise it
     * does nothing.
     */
    public void stopSound() {
        if (ringtone != null) {
            if (ringtone.isPlaying())
                ringtone.stop();
        }
    }

    public void initMenuDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar so the drawer toggle can attach to it, and then the
        // bar is hidden. The drawer is opened from image_menu in onClick instead.
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        getSupportActionBar().hide();

        // Header views come from the first header of the navigation view, not from the activity
        // layout.
        View headerView = navigationView.getHeaderView(0);
        nom_prenom_user = headerView.findViewById(R.id.nom_prenom_user);
        tel_user = headerView.findViewById(R.id.tel_user);
        imageView = headerView.findViewById(R.id.imageView);
    }

    public void getPhotoProfile(final String idUser) {
        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(this);
        // Fetches the driver photo as a base64 string with a GET, the id appended to the query
        // without encoding. An empty body, a decode failure or a network error all show the
        // default avatar.
        StringRequest request = new StringRequest(Request.Method.GET, CommunConfigAndFonction.url + "show_image_chauffeur" + "?id=" + idUser, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!s.isEmpty()) {
                    try {
                        new CommunConfigAndFonction().setImageFromBase64(imageView, s);
                    } catch (Exception e) {
                        imageView.setImageDrawable((PageActivity.this.getResources().getDrawable(R.drawable.avatar)));
                    }
                } else {
                    imageView.setImageDrawable((PageActivity.this.getResources().getDrawable(R.drawable.avatar)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                imageView.setImageDrawable(PageActivity.this.getResources().getDrawable(R.drawable.avatar));
            }
        });
        // Timeout from CommunConfigAndFonction.time_out with Volley's default retry count and
        // backoff multiplier. Every request in this activity uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Instance twin of updatePhotoPassager. The passenger id is appended directly to url_2. On a
     * network error the image is left as it was.
     */
    public void updatePhotoPassager2(String idPassager, final CircularImageView image, final Context context) {
        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.GET, CommunConfigAndFonction.url_2 + idPassager, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // An empty body, or a body that fails to decode, shows the default avatar instead.
                if (!s.isEmpty()) {
                    try {
                        new CommunConfigAndFonction().setImageFromBase64(image, s);
                    } catch (Exception e) {
                        image.setImageDrawable((context.getResources().getDrawable(R.drawable.avatar)));
                    }
                } else {
                    image.setImageDrawable((context.getResources().getDrawable(R.drawable.avatar)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Static so fetchDataCourseConcerner can load the client photo without an instance. It behaves
     * like updatePhotoPassager2.
     */
    public static void updatePhotoPassager(String idPassager, final CircularImageView image, final Context context) {
        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.GET, CommunConfigAndFonction.url_2 + idPassager, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!s.isEmpty()) {
                    try {
                        new CommunConfigAndFonction().setImageFromBase64(image, s);
                    } catch (Exception e) {
                        image.setImageDrawable((context.getResources().getDrawable(R.drawable.avatar)));
                    }
                } else {
                    image.setImageDrawable((context.getResources().getDrawable(R.drawable.avatar)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Binds the step 2, step 4 and step 5 views and the three client photos. The static photo
     * fields end up pointing at the views of the most recently created instance.
     */
    public void initIhmTarget() {
        view_etap_2 = findViewById(R.id.view_etap_2);
        tel_client_target = findViewById(R.id.tel_client_target);
        client_adresse_target = findViewById(R.id.client_adresse_target);
        nom_prenom_client_target = findViewById(R.id.nom_prenom_client_target);
        text_cout_target = findViewById(R.id.text_cout_target);
        button_decliner_arriver = findViewById(R.id.button_decliner_arriver);
        button_signaler_arriver = findViewById(R.id.button_signaler_arriver);
        radio_annuler = findViewById(R.id.radio_annuler);
        text_commentaire_annuler = findViewById(R.id.text_commentaire_annuler);
        view_etap_4 = findViewById(R.id.view_etap_4);
        button_envoyer_annuler = findViewById(R.id.button_envoyer_annuler);
        button_envoyer_evaluation_client = findViewById(R.id.button_envoyer_evaluation_client);
        view_etap_5 = findViewById(R.id.view_etap_5);
        profile_client_1 = findViewById(R.id.profile_client_1);
        profile_client_2 = findViewById(R.id.profile_client_2);
        profile_client_3 = findViewById(R.id.profile_client_3);
    }

    public void initIhmButton() {
        image_active = findViewById(R.id.image_active);

        image_location = findViewById(R.id.image_location);

        progress_main = findViewById(R.id.progress_main);
    }

    public void initGoogleMap() {
        this.supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps);
        // The map arrives asynchronously in onMapReady; until then the static map field keeps
        // whatever it held before.
        this.supportMapFragment.getMapAsync(this);
        geocoder = new Geocoder(PageActivity.this, Locale.getDefault());

        // Looks up the view with id 1 inside the map fragment. When it sits in a RelativeLayout it
        // is pinned to the top right with a 110 dp margin on every side.
        View mapView = supportMapFragment.getView().findViewById(Integer.parseInt("1"));
        if (mapView != null && mapView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // 110 dp converted to pixels for the current screen density; at density 2.0 this gives
            // 220 px.
            int margin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
            layoutParams.setMargins(margin2, margin2, margin2, margin2);
        }
    }

    /**
     * Binds the offer panel into the static fields that fetchDataCourseConcerner writes to.
     */
    public void initAccepteCourse() {
        view_etap_1 = findViewById(R.id.view_etap_1);
        text_cout_accepter = findViewById(R.id.text_cout_accepter);
        adress_depart_accepter = findViewById(R.id.adress_depart_accepter);
        adress_arriver_accepter = findViewById(R.id.adress_arriver_accepter);
        nom_client_accepter = findViewById(R.id.nom_client_accepter);
        evaluation_client_accepter = findViewById(R.id.evaluation_client_accepter);
        button_accepter_course = findViewById(R.id.button_accepter_course);
        button_decliner_course = findViewById(R.id.button_decliner_course);
        text_temp_accepter = findViewById(R.id.text_temp_accepter);
    }

    /**
     * Binds the ride and rating panel views; evaluationClient looks three of them up again before
     * reading them.
     */
    public void initEvaluationClient() {
        view_etap_3 = findViewById(R.id.view_etap_3);
        text_client_name_evaluation = findViewById(R.id.text_client_name_evaluation);
        ratingBar_client_evaluation = findViewById(R.id.ratingBar_client_evaluation);
        commentaire_evaluation = findViewById(R.id.commentaire_evaluation);

        text_adresse_dep_etap_3 = findViewById(R.id.text_adresse_dep_etap_3);
        text_adresse_arr_etap_3 = findViewById(R.id.text_adresse_arr_etap_3);

        button_terminer_evaluation = findViewById(R.id.button_terminer_evaluation);
        button_evaluation_client = findViewById(R.id.button_evaluation_client);
    }

    /**
     * Requests one driving route between the two marker positions, keyed with map_key. The answer
     * arrives later in onRoutingSuccess or onRoutingFailure of this activity, and both options
     * must already have a position.
     */
    public void lunchRouting(MarkerOptions start, MarkerOptions end) {
        Routing routing = new Routing.Builder().travelMode(AbstractRouting.TravelMode.DRIVING).withListener(this).key(getString(R.string.map_key)).alternativeRoutes(false).waypoints(start.getPosition(), end.getPosition()).build();
        routing.execute();
    }

    @Override
    public void onRoutingFailure(RouteException e) {
        // Shows the route error text when there is one, otherwise a generic retry message. The
        // lines and camera are left unchanged.
        if (e != null) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Something went wrong, Try again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onRoutingSuccess(ArrayList<Route> route, int i) {
        // Old lines are removed from the map before the new route is drawn, so only the latest
        // route shows.
        if (polylines.size() > 0) {
            for (Polyline poly : polylines) {
                poly.remove();
            }
        }
        polylines.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Each returned route becomes one clickable geodesic line in color_ligne. Alternatives
        // were not requested in lunchRouting.
        for (int x = 0; x < route.size(); x++) {
            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(getApplication().getResources().getColor(R.color.color_ligne));
            polyOptions.geodesic(true);
            polyOptions.width(widthLine);
            polyOptions.addAll(route.get(x).getPoints());
            polyOptions.clickable(true);
            Polyline polyline = map.addPolyline(polyOptions);
            polylines.add(polyline);
        }

        // The camera frames the two ends of the current leg: driver and departure before the ride
        // (etatDrive 0), departure and arrival during it. Both markers must exist; each caller
        // adds them before calling lunchRouting.
        if (etatDrive == 0) {
            builder.include(markerOrigin.getPosition());
            builder.include(clientM.getPosition());
        } else {
            builder.include(clientM.getPosition());
            builder.include(clientM2.getPosition());
        }

        LatLngBounds bounds = builder.build();
        // 30 px of padding around the bounds.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 30);
        map.moveCamera(cu);
    }

    @Override
    public void onRoutingCancelled() {

    }

    /**
     * Uses the first stored user as the session. With one, it fills the header, checks the account
     * state and loads the photo; with none, it logs out. Exceptions are only printed.
     */
    public void fetchProfile() {
        try {
            List<Utilisateur> list = this.utilisateurRepository.findAllUtilisateur();
            if (!list.isEmpty()) {
                userSession = list.get(0);

                this.nom_prenom_user.setText(userSession.getNom() + " " + userSession.getPrenom());
                this.tel_user.setText(userSession.getTel());
                // Started before the photo request; the two replies can arrive in either order.
                checkAccountEtat();
                getPhotoProfile(userSession.getIdUser());
            } else {
                deconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all stored users, stops CheckCourseServiceOld and opens MainActivity; this activity
     * itself is not finished here.
     */
    public void deconnect() {
        this.utilisateurRepository.deleteAll();
        stopService(new Intent(this, CheckCourseServiceOld.class));
        switchToIhm(0);
    }

    /**
     * Only 0 is handled; any other value does nothing.
     */
    public void switchToIhm(int idIhm) {
        if (idIhm == 0)
            startActivity(new Intent(this, MainActivity.class));
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onClick(View source) {
        switch (source.getId()) {
            case R.id.image_menu:
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.openDrawer(Gravity.START);
                break;

            // Toggles availability; the server reply then calls switchActive.
            case R.id.image_active:
                updateDisponibleAccount(0);
                break;
            case R.id.image_location:
                findMyLocation();
                break;
            // Accept and decline send the driver id and the offered course id, falling back to
            // id_course when courseDispo is null. userSession must be set or getIdUser throws.
            case R.id.button_accepter_course:
                AccepteDeclineCourseVo accepteCourse = new AccepteDeclineCourseVo();
                accepteCourse.setId_chauffeur(userSession.getIdUser());
                accepteCourse.setId_course(courseDispo == null ? id_course : courseDispo.getId_course());
                accepteCourse(accepteCourse);
                break;
            case R.id.button_decliner_course:
                AccepteDeclineCourseVo declineCourse = new AccepteDeclineCourseVo();
                declineCourse.setId_chauffeur(userSession.getIdUser());
                declineCourse.setId_course(courseDispo == null ? id_course : courseDispo.getId_course());
                declineCourse(declineCourse);
                break;
            case R.id.button_signaler_arriver:
                commencerCourse();
                break;
            // Only swaps step 2 for the cancel-reason panel; nothing is sent until
            // button_envoyer_annuler is tapped.
            case R.id.button_decliner_arriver:
                view_etap_2.setVisibility(View.GONE);
                view_etap_4.setVisibility(View.VISIBLE);
                break;
            case R.id.button_terminer_evaluation:
                terminerCourse();
                break;
            // Only swaps step 3 for the rating panel; the rating is sent by
            // button_envoyer_evaluation_client.
            case R.id.button_evaluation_client:
                view_etap_3.setVisibility(View.GONE);
                view_etap_5.setVisibility(View.VISIBLE);
                break;
            case R.id.button_envoyer_evaluation_client:
                evaluationClient();
                break;
            // The offer panel is hidden and the location button shown before the reply, so they
            // stay that way even if the cancel request fails. refuserCourse sends only the course
            // id from this object.
            case R.id.button_envoyer_annuler:
                AccepteDeclineCourseVo annulerCourse = new AccepteDeclineCourseVo();
                annulerCourse.setId_chauffeur(userSession.getIdUser());
                annulerCourse.setId_course(courseDispo == null ? id_course : courseDispo.getId_course());
                view_etap_1.setVisibility(View.GONE);
                image_location.setVisibility(View.VISIBLE);
                refuserCourse(annulerCourse);
                break;
            case R.id.image_direction:
                // The destination is the client marker's title, the course departure address; the
                // navigation app starts from the current position.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + clientM.getTitle());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
                break;

            // Navigates to the arrival marker's title, or to clientArr when no arrival marker
            // exists. That is the case after a restart restores a course in state 2, where only
            // step 3 is shown and no markers are placed.
            case R.id.image_direction_2:
                Uri gmmIntentUri1 = Uri.parse("google.navigation:q=" + (clientM2 == null ? clientArr : clientM2.getTitle()));
                Intent mapIntent1 = new Intent(Intent.ACTION_VIEW, gmmIntentUri1);
                mapIntent1.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent1);
                break;

            // Same target as image_direction_2.
            case R.id.image_direction_4:
                Uri gmmIntentUri2 = Uri.parse("google.navigation:q=" + (clientM2 == null ? clientArr : clientM2.getTitle()));
                Intent mapIntent2 = new Intent(Intent.ACTION_VIEW, gmmIntentUri2);
                mapIntent2.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent2);

                break;
            // ACTION_DIAL only pre-fills the dialer with phone; the user still places the call.
            case R.id.image_call:
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
                break;
        }
    }

    /**
     * Updates only the location button and the availability look. Unlike switchActive, it starts
     * no service and leaves the map alone, because the course handlers that call it manage those
     * themselves.
     */
    public void switchActive2() {
        if (etatActive == 0) {
            image_location.setEnabled(false);
            image_active.setBackground(getResources().getDrawable(R.drawable.bg_button_red_2));
        } else {
            image_location.setEnabled(true);
            image_active.setBackground(getResources().getDrawable(R.drawable.bg_button_accepte_2));
        }
    }

    /**
     * Applies etatActive. At 0 it clears the map and the marker state, hides the spinner and stops
     * CheckCourseServiceOld; otherwise it locates the driver and starts that service.
     */
    public void switchActive() {
        if (etatActive == 0) {
            image_location.setEnabled(false);
            progress_main.setVisibility(View.GONE);
            markerOrigin = null;
            if (orgin != null)
                orgin.remove();
            // Removes all markers and lines from the map, including any client markers and routes.
            map.clear();
            image_active.setBackground(getResources().getDrawable(R.drawable.bg_button_red_2));
            stopService(new Intent(this, CheckCourseServiceOld.class));
        } else {
            findMyLocation();
            startService(new Intent(this, CheckCourseServiceOld.class));
            image_location.setEnabled(true);
            image_active.setBackground(getResources().getDrawable(R.drawable.bg_button_accepte_2));
        }
    }

    /**
     * Back closes an open drawer first. Otherwise the first press arms doubleBackToExitPressedOnce
     * and the next asks to quit. Yes sends availability 0 through updateDisponibleAccount(1),
     * which closes the app only after the server confirms.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (doubleBackToExitPressedOnce) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.ATTENTION)
                    .setMessage(R.string.Quitter_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            updateDisponibleAccount(1);
                        }
                    })
                    .setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doubleBackToExitPressedOnce = false;
                        }
                    }).show();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.Avert_quitter), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.page, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Opens the matching screen and passes the driver id under the key id_chauffaur, spelled
        // as the receiving screens read it. The drawer closes after any item.
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_home:
                Intent intent = new Intent(this, CoursesActivity.class);
                intent.putExtra("id_chauffaur", userSession.getIdUser());
                startActivity(intent);
                break;
            case R.id.nav_slideshow:
                Intent intent1 = new Intent(this, AccountActivity.class);
                intent1.putExtra("id_chauffaur", userSession.getIdUser());
                // Session id and sexe are turned into strings by concatenation before being put as
                // extras.
                intent1.putExtra("id_session", "" + userSession.getId());
                intent1.putExtra("sexe", "" + userSession.getSexe());
                startActivity(intent1);
                break;
            case R.id.politique:
                startActivity(new Intent(this, ConditionActivity.class));
                break;
            case R.id.nav_log_out:
                openDeconnect();
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map for the static helpers. Without fine or coarse location permission it
        // asks for fine only and leaves the camera where it is. With either permission it turns on
        // the my-location layer and shows the fixed point markAlgeria at zoom 4.
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        } else {
            map.setMyLocationEnabled(true);
            LatLng markAlgeria = new LatLng(27.9150411, 3.722786);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(markAlgeria, 4.0f));
        }
    }

    /**
     * GPS prompt: yes opens the location settings screen, no shows a warning toast. Back cannot
     * dismiss it because it is not cancelable.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.active_gps_message)).setCancelable(false).setPositiveButton(getString(R.string.oui), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).setNegativeButton(getString(R.string.non), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Toast.makeText(getApplicationContext(), getString(R.string.Avert_active_gps), Toast.LENGTH_LONG).show();
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the GPS prompt only when the GPS provider is off.
     */
    public void statusCheck() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
    }

    /**
     * Returns true only when Play services are available. A user-resolvable problem shows the
     * platform error dialog with request code 9000; any other failure finishes the activity. Both
     * cases return false.
     */
    public boolean checkPlayService() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Starts a fresh lookup of the driver position: it checks GPS, then Play services, then
     * replaces the location client and connects it. Each failed check hides the spinner itself; on
     * success onConnected hides it once the client connects.
     */
    public void findMyLocation() {
        progress_main.setVisibility(View.VISIBLE);
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            progress_main.setVisibility(View.GONE);
            buildAlertMessageNoGps();
        } else if (!checkPlayService()) {
            progress_main.setVisibility(View.GONE);
            CommunConfigAndFonction.showMessage("Check Plays service", "500", findViewById(android.R.id.content));
        } else {
            geocoder = new Geocoder(PageActivity.this, Locale.getDefault());
            // The previous client is disconnected first, so it no longer calls back into this
            // activity.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = new GoogleApiClient.Builder(PageActivity.this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            mGoogleApiClient.connect();
        }
    }

    /**
     * Refreshes the position once without an activity instance. A throwaway client reads the last
     * known location and replaces the origin marker with a default-icon marker titled by reverse
     * geocoding. It then uploads the position for the current course. A failed or suspended
     * connection does nothing, and the static map must already be set.
     */
    public static void updateMyLocationService(final Context context) {
        final GoogleApiClient mGoogleApiClientFetchLocation = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle arg0) {
                Location mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClientFetchLocation);
                // Disconnected right after reading; this client serves a single lookup.
                mGoogleApiClientFetchLocation.disconnect();
                if (mLocation != null) {
                    // The old marker is removed only when both the options and the marker exist.
                    if (markerOrigin != null && orgin != null) {
                        markerOrigin = null;
                        orgin.remove();
                    }
                    markerOrigin = new MarkerOptions();
                    final LatLng origin = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                    markerOrigin.position(origin);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(origin, zoomLevel));

                    final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List<Address> mAddress = null;
                    try {
                        mAddress = geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (mAddress != null && mAddress.size() > 0) {
                        // The title is the locality, a comma and the country. With no geocoder
                        // result it uses the fixed unknown-address text.
                        markerOrigin.title(mAddress.get(0).getLocality() + "," + mAddress.get(0).getCountryName());
                    } else {
                        markerOrigin.title("Adresse incunnu");
                    }
                    orgin = map.addMarker(markerOrigin);
                    // The upload happens only after a location was found, because it reads
                    // markerOrigin.
                    updatePositionChauffeurInCourse(context);
                }
            }

            public void onConnectionSuspended(int i) {

            }
        };
        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            public void onConnectionFailed(@NonNull ConnectionResult result) {
            }
        };
        mGoogleApiClientFetchLocation.registerConnectionCallbacks(connectionCallbacks);
        mGoogleApiClientFetchLocation.registerConnectionFailedListener(connectionFailedListener);

        if (mGoogleApiClientFetchLocation != null) {
            mGoogleApiClientFetchLocation.connect();
        }
    }

    /**
     * Reads the last known location once from the activity's own client. The spinner is hidden
     * even when no location is available, and in that case the old marker stays. Unlike
     * updateMyLocationService, it uses the my_location icon and uploads nothing.
     */
    @Override
    public void onConnected(@Nullable Bundle arg0) {
        Location mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        progress_main.setVisibility(View.GONE);
        if (mLocation != null) {
            if (markerOrigin != null && orgin != null) {
                markerOrigin = null;
                orgin.remove();
            }
            markerOrigin = new MarkerOptions();
            markerOrigin.icon(bitmapDescriptorFromVector(getApplicationContext(), R.drawable.my_location));
            final LatLng origin = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            markerOrigin.position(origin);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(origin, zoomLevel));

            List<Address> mAddress = null;
            try {
                // Reverse geocoding uses the geocoder rebuilt in findMyLocation. An IOException is
                // printed and leads to the unknown-address title.
                mAddress = geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (mAddress != null && mAddress.size() > 0) {
                markerOrigin.title(mAddress.get(0).getLocality() + "," + mAddress.get(0).getCountryName());
            } else {
                markerOrigin.title("Adresse incunnu");
            }
            orgin = map.addMarker(markerOrigin);
        }
    }

    /**
     * Only hides the spinner; the origin marker is left as it is.
     */
    public void onConnectionSuspended(int i) {
        progress_main.setVisibility(View.GONE);
    }

    /**
     * Hides the spinner and shows the connection error text with code 500.
     */
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        progress_main.setVisibility(View.GONE);
        CommunConfigAndFonction.showMessage(result.getErrorMessage(), "500", findViewById(android.R.id.content));
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Logout confirmation: yes stops the offer ringtone and logs out, no just closes the dialog.
     */
    public void openDeconnect() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.ATTENTION)
                .setMessage(R.string.Deconnexion_text)
                .setCancelable(false)
                .setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopSound();
                        deconnect();
                    }
                })
                .setNegativeButton(R.string.non, null).show();
    }

    /**
     * Restores state 1, driving to the client, from the account reply. The client marker goes to
     * the departure coordinates, step 2 is filled from courseDispo and phone and shown, and the
     * ringtone is stopped. courseDispo must be set first, as fetchEtatAccountEtCourse does.
     */
    public void fetchEtape2(EtatAccountVo etatAccountVo) {
        etatDrive = 0;
        if (markerClient != null && clientM != null) {
            markerClient = null;
            clientM.remove();
        }
        markerClient = new MarkerOptions();
        // Coordinates arrive as strings. A missing or non-numeric value throws, and the catch in
        // checkAccountEtat then only dismisses the wait dialog.
        final LatLng client = new LatLng(Double.parseDouble(etatAccountVo.getDep_lat()), Double.parseDouble(etatAccountVo.getDep_lng()));
        BitmapDescriptor icon = bitmapDescriptorFromVector(getApplicationContext(), R.drawable.location_client);
        markerClient.icon(icon);
        markerClient.position(client);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(client, zoomLevel));
        markerClient.title(courseDispo.getDepart_longue());
        clientM = map.addMarker(markerClient);
        // markerOrigin comes from updateMyLocationService, which is asynchronous and was started
        // just before this. It may still be null here, and then no route is drawn.
        if (markerOrigin != null)
            lunchRouting(markerOrigin, markerClient);
        nom_prenom_client_target.setText(courseDispo.getNom_passager());
        tel_client_target.setText(phone);
        text_cout_target.setText(courseDispo.getMontant() + " DZ");
        client_adresse_target.setText(courseDispo.getDepart_longue());
        view_etap_2.setVisibility(View.VISIBLE);

        button_accepter_course.setEnabled(true);
        progress_main.setVisibility(View.GONE);
        view_etap_1.setVisibility(View.GONE);
        view_etap_2.setVisibility(View.VISIBLE);
        if (ringtone != null && ringtone.isPlaying())
            ringtone.stop();
    }

    /**
     * Rebuilds courseDispo from the account reply (addresses, rating, id, price, passenger name),
     * then restores the panel that matches etat. 1 goes to step 2 and 2 goes to step 3 with no
     * passenger id; any other etat only sets courseDispo.
     */
    public void fetchEtatAccountEtCourse(EtatAccountVo etatAccountVo) {
        courseDispo = new CourseConcerneVo();
        courseDispo.setArrivee_longue(etatAccountVo.getArrivee_longue());
        courseDispo.setArrivee_short(etatAccountVo.getArrivee_short());
        courseDispo.setDepart_longue(etatAccountVo.getDepart_longue());
        courseDispo.setDepart_short(etatAccountVo.getDepart_short());
        courseDispo.setEvaluation(etatAccountVo.getEvaluation());
        courseDispo.setId_course(etatAccountVo.getId_course());
        courseDispo.setMontant(etatAccountVo.getMontant());
        courseDispo.setNom_passager(etatAccountVo.getNom_passager());
        switch (etatAccountVo.getEtat()) {
            case "1":
                fetchEtape2(etatAccountVo);
                break;
            case "2":
                fetchEtap3("");
                break;
        }
    }

    public void checkAccountEtat() {
        if (this.dialogWaitContenuDossier == null) {
            // The dialog is not cancelable by touch, and each reply path below dismisses it only
            // when it is showing.
            this.dialogWaitContenuDossier = ProgressDialog.show(this, "", getString(R.string.PLEASWAIT), true);
        } else {
            this.dialogWaitContenuDossier.show();
        }

        // The POST body is {"id": driver id}; the reply is read into EtatAccountVo.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.userSession.getIdUser());
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "verif_etat_chauffeur", jsonObject, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonObject) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    EtatAccountVo etatAccountVo = objectMapper.readValue(jsonObject.toString(), EtatAccountVo.class);
                    // Status handling: bloque logs out, Attente opens WaitActivity in a new
                    // cleared task, OK applies availability through switchActive, and NO logs out
                    // with an error. Other values change nothing here.
                    if (etatAccountVo.getStatus() != null) {
                        if (etatAccountVo.getStatus().equalsIgnoreCase("bloque")) {
                            if (dialogWaitContenuDossier.isShowing())
                                dialogWaitContenuDossier.dismiss();
                            Toast.makeText(PageActivity.this, getString(R.string.Compte_bloque), Toast.LENGTH_LONG).show();
                            deconnect();
                        } else {
                            if (etatAccountVo.getStatus().equalsIgnoreCase("Attente")) {
                                if (dialogWaitContenuDossier.isShowing())
                                    dialogWaitContenuDossier.dismiss();
                                Intent intent = new Intent(getApplicationContext(), WaitActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            if (etatAccountVo.getStatus().equalsIgnoreCase("OK")) {
                                // A null or non-numeric disponible throws here and lands in the
                                // catch below, which only dismisses the dialog.
                                etatActive = Integer.parseInt(etatAccountVo.getDisponible());
                                // Availability is stored as a string beside the user id;
                                // etatActive 1 is saved as "1".
                                utilisateurRepository.updateToken("" + etatActive, "" + userSession.getIdUser());
                                if (dialogWaitContenuDossier.isShowing())
                                    dialogWaitContenuDossier.dismiss();
                                // switchActive runs before the course branch below. When
                                // availability is 0, its map.clear therefore happens before the
                                // course markers are drawn.
                                switchActive();
                            } else if (etatAccountVo.getStatus().equalsIgnoreCase("NO")) {
                                if (dialogWaitContenuDossier.isShowing())
                                    dialogWaitContenuDossier.dismiss();
                                Toast.makeText(PageActivity.this, getString(R.string.ERROR_UNKOW), Toast.LENGTH_LONG).show();
                                deconnect();
                            }
                        }
                    }
                    // Checked independently of status, so a course in state 1 or 2 is restored
                    // even after another status branch above ran. Both states do the same work:
                    // refresh and upload the position, store availability, keep the addresses and
                    // phone, then rebuild the course.
                    if (etatAccountVo.getEtat() != null) {
                        if (etatAccountVo.getEtat().equalsIgnoreCase("2")) {
                            updateMyLocationService(getApplicationContext());
                            etatActive = Integer.parseInt(etatAccountVo.getDisponible());
                            utilisateurRepository.updateToken("" + etatActive, "" + userSession.getIdUser());
                            if (dialogWaitContenuDossier.isShowing())
                                dialogWaitContenuDossier.dismiss();
                            clientDep = etatAccountVo.getDepart_longue();
                            clientArr = etatAccountVo.getArrivee_longue();
                            phone = etatAccountVo.getTel();
                            fetchEtatAccountEtCourse(etatAccountVo);

                        } else if (etatAccountVo.getEtat().equalsIgnoreCase("1")) {
                            updateMyLocationService(getApplicationContext());
                            etatActive = Integer.parseInt(etatAccountVo.getDisponible());
                            utilisateurRepository.updateToken("" + etatActive, "" + userSession.getIdUser());
                            if (dialogWaitContenuDossier.isShowing())
                                dialogWaitContenuDossier.dismiss();
                            clientDep = etatAccountVo.getDepart_longue();
                            clientArr = etatAccountVo.getArrivee_longue();
                            phone = etatAccountVo.getTel();
                            fetchEtatAccountEtCourse(etatAccountVo);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (dialogWaitContenuDossier.isShowing())
                        dialogWaitContenuDossier.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            // A network error closes the dialog and offers a retry that calls checkAccountEtat
            // again.
            public void onErrorResponse(VolleyError volleyError) {
                if (dialogWaitContenuDossier.isShowing())
                    dialogWaitContenuDossier.dismiss();
                createDialogErreurCheckAccountEtat(volleyError);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Error dialog whose message comes from CommunConfigAndFonction.returnErreurMessage; its
     * refresh button repeats the account check.
     */
    public void createDialogErreurCheckAccountEtat(VolleyError error) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.ERREUR)
                .setMessage(CommunConfigAndFonction.returnErreurMessage(error, getApplicationContext()))
                .setPositiveButton(R.string.ACTUALISER, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkAccountEtat();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Sends a new availability. With action 0 it flips the value: 1 becomes 0 and any other value
     * becomes 1, so etatActive 0 sends 1. Any other action sends 0, for quitting. Nothing is sent
     * while GPS is off.
     */
    public void updateDisponibleAccount(final int action) {
        if (!CommunConfigAndFonction.checkGps(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Avert_active_gps), Toast.LENGTH_LONG).show();
            return;
        }

        this.progress_main.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.userSession.getIdUser());
            if (action == 0) {
                jsonObject.put("dispo", etatActive == 1 ? 0 : 1);
            } else {
                jsonObject.put("dispo", 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "update_disponibilite", jsonObject, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonObject) {
                ObjectMapper objectMapper = new ObjectMapper();
                progress_main.setVisibility(View.GONE);
                try {
                    ResponceVo responceVo = objectMapper.readValue(jsonObject.toString(), ResponceVo.class);
                    // On OK the server's dispo becomes etatActive and is stored locally. A quit
                    // (action 1) confirmed at 0 stops CheckCourseServiceOld and closes all
                    // activities of the task; a toggle repaints through switchActive. A null
                    // status throws and is caught.
                    if (responceVo.getStatus().equalsIgnoreCase("OK")) {
                        etatActive = Integer.parseInt(responceVo.getDispo());
                        utilisateurRepository.updateToken("" + etatActive, "" + userSession.getIdUser());
                        if (etatActive == 0 && action == 1) {
                            Intent intent = new Intent(getApplicationContext(), CheckCourseServiceOld.class);
                            stopService(intent);
                            finishAffinity();
                        }
                        if (action == 0)
                            switchActive();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progress_main.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                CommunConfigAndFonction.parseVolleyError(volleyError, getApplicationContext());
                progress_main.setVisibility(View.GONE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Sets an explicit availability after a course event: 0 on accept or start, 1 after decline,
     * cancel, finish or rating. On OK only switchActive2 runs, because the callers already handle
     * the map and the services.
     */
    public void updateDisponibleAccountAfterAccepte(final int dispo) {
        if (!CommunConfigAndFonction.checkGps(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Avert_active_gps), Toast.LENGTH_LONG).show();
            return;
        }
        this.progress_main.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", userSession.getIdUser());
            jsonObject.put("dispo", dispo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "update_disponibilite", jsonObject, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonObject) {
                ObjectMapper objectMapper = new ObjectMapper();
                progress_main.setVisibility(View.GONE);
                try {
                    ResponceVo responceVo = objectMapper.readValue(jsonObject.toString(), ResponceVo.class);
                    if (responceVo.getStatus().equalsIgnoreCase("OK")) {
                        etatActive = Integer.parseInt(responceVo.getDispo());
                        utilisateurRepository.updateToken("" + etatActive, "" + userSession.getIdUser());
                        switchActive2();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progress_main.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                CommunConfigAndFonction.parseVolleyError(volleyError, getApplicationContext());
                progress_main.setVisibility(View.GONE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    public Utilisateur getUserSession() {
        return userSession;
    }

    /**
     * Fills and shows the offer panel for a course and makes it the current course. It runs
     * without an instance, so the panel views must already have been bound by an onCreate.
     */
    public static void fetchDataCourseConcerner(CourseConcerneVo courseConcerneVo, Context context) {
        text_cout_accepter.setText(courseConcerneVo.getMontant() + " DZ");
        adress_depart_accepter.setText(courseConcerneVo.getDepart_longue());
        adress_arriver_accepter.setText(courseConcerneVo.getArrivee_longue());
        nom_client_accepter.setText(courseConcerneVo.getNom_passager());
        // The rating must be a whole-number string. "4" gives 4 stars, while "4.5" or null throws
        // NumberFormatException before the panel is shown.
        evaluation_client_accepter.setRating(Integer.parseInt(courseConcerneVo.getEvaluation()));
        view_etap_1.setVisibility(View.VISIBLE);
        courseDispo = courseConcerneVo;
        text_temp_accepter.setText(courseConcerneVo.getTemp());
        // Compared case-insensitively: maintenant gets badge_terminer and any other timing gets
        // badge_attention. A null timing throws here.
        if (courseConcerneVo.getTemp().equalsIgnoreCase("maintenant"))
            text_temp_accepter.setBackgroundResource(R.drawable.badge_terminer);
        else
            text_temp_accepter.setBackgroundResource(R.drawable.badge_attention);
        // Loads the client photo by passenger id. A network error leaves the image unchanged.
        updatePhotoPassager(courseConcerneVo.getId_passager(), profile_client_1, context);
    }

    /**
     * Hides the offer and forgets the course; the ringtone and the accept and decline buttons are
     * left as they are.
     */
    public static void closeDataCourse() {
        view_etap_1.setVisibility(View.GONE);
        courseDispo = null;

    }

    /**
     * Sends the driver position for the current course. It is sent only when the origin is known
     * and a session exists, whatever the availability, which a course sets to 0. Latitude and
     * longitude are sent as decimal strings. The response body is ignored, and only errors are
     * reported.
     */
    public static void updatePositionChauffeurInCourse(final Context context) {
        if (!CommunConfigAndFonction.checkGps(context)) {
            Toast.makeText(context, context.getString(R.string.Avert_active_gps), Toast.LENGTH_LONG).show();
            return;
        }
        if (markerOrigin != null && userSession != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // With courseDispo null this line throws inside the try. The exception is printed,
                // and the request still goes out without any of the three keys.
                jsonObject.put("id_course", courseDispo.getId_course());
                jsonObject.put("lat", "" + markerOrigin.getPosition().latitude);
                jsonObject.put("lng", "" + markerOrigin.getPosition().longitude);
            } catch (Exception e) {
                e.printStackTrace();
            }

            RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(context);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "update_position_chauffeur", jsonObject, new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject jsonObject) {
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError volleyError) {
                    CommunConfigAndFonction.parseVolleyError(volleyError, context);
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
        }
    }

    /**
     * True when the top activity of the front task belongs to myPackage. It reads the first entry
     * returned, so at least one running task must be reported.
     */
    public static boolean isForeground(String myPackage, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        return componentInfo.getPackageName().equals(myPackage);
    }

    /**
     * Fills step 2 from courseDispo and shows it. The phone field shows the static phone, which
     * this class sets only in checkAccountEtat. The photo is fetched by passenger id into the step
     * 2 image.
     */
    public void fetchDataTargetClient(String idPassager) {
        nom_prenom_client_target.setText(courseDispo.getNom_passager());
        tel_client_target.setText(phone);
        text_cout_target.setText(courseDispo.getMontant() + " DZ");
        client_adresse_target.setText(courseDispo.getDepart_longue());
        view_etap_2.setVisibility(View.VISIBLE);
        updatePhotoPassager(idPassager, profile_client_2, getApplicationContext());
    }


    /**
     * Draws a drawable at its intrinsic size into an ARGB_8888 bitmap for a marker icon; a 40 dp
     * vector at density 3.0 gives 120 by 120 px. A drawable without an intrinsic size makes
     * createBitmap throw.
     */
    private static BitmapDescriptor bitmapDescriptorFromVector(Context context, @DrawableRes int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Opens the dialer pre-filled with the given number.
     */
    public void call(String tel) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", tel, null)));
    }

    /**
     * Accepts the offered course. Both buttons are disabled until the server answers, so one tap
     * sends only one request. On "OK" the client marker is placed at the returned lat/lng, panel 2
     * is filled, the route from the driver origin (when known) is requested and availability goes
     * to 0. Any other status means the course was taken by someone else: the offer panel is closed
     * and course polling is started again.
     */
    public void accepteCourse(AccepteDeclineCourseVo accepteDeclineCourseVo) {
        if (!CommunConfigAndFonction.checkGps(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Avert_active_gps), Toast.LENGTH_LONG).show();
            return;
        }
        button_accepter_course.setEnabled(false);
        button_decliner_course.setEnabled(false);
        progress_main.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id_chauffeur", accepteDeclineCourseVo.getId_chauffeur());
            jsonObject.put("id_course", accepteDeclineCourseVo.getId_course());
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "accepte_course", jsonObject, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonObject) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    ResponceAccepteDeclineVo responceAccepteDeclineVo = objectMapper.readValue(jsonObject.toString(), ResponceAccepteDeclineVo.class);
                    if (responceAccepteDeclineVo.getStatus().equalsIgnoreCase("OK")) {
                        // etatDrive 0 makes the route result frame the driver and the client.
                        etatDrive = 0;
                        if (markerClient != null && clientM != null) {
                            markerClient = null;
                            clientM.remove();
                        }
                        markerClient = new MarkerOptions();
                        // The reply's lat/lng are the pickup point. A non-numeric value throws,
                        // and the catch re-enables the buttons while the offer stays shown.
                        final LatLng client = new LatLng(Double.parseDouble(responceAccepteDeclineVo.getLat()), Double.parseDouble(responceAccepteDeclineVo.getLng()));
                        BitmapDescriptor icon = bitmapDescriptorFromVector(getApplicationContext(), R.drawable.ic_person_pin_black_40dp);
                        markerClient.icon(icon);
                        markerClient.position(client);
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(client, zoomLevel));
                        markerClient.title(courseDispo.getDepart_longue());
                        clientM = map.addMarker(markerClient);
                        fetchDataTargetClient(responceAccepteDeclineVo.getId_passager());
                        if (markerOrigin != null)
                            lunchRouting(markerOrigin, markerClient);
                        button_accepter_course.setEnabled(true);
                        button_decliner_course.setEnabled(true);
                        progress_main.setVisibility(View.GONE);
                        view_etap_1.setVisibility(View.GONE);
                        if (ringtone != null && ringtone.isPlaying())
                            ringtone.stop();
                        // Availability goes to 0 on the server once the course is taken.
                        updateDisponibleAccountAfterAccepte(0);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.Course_deja_prise), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getApplicationContext(), CheckCourseServiceOld.class);
                        startService(intent);
                        button_accepter_course.setEnabled(true);
                        button_decliner_course.setEnabled(true);
                        view_etap_1.setVisibility(View.GONE);
                        image_location.setVisibility(View.VISIBLE);
                        progress_main.setVisibility(View.GONE);
                        if (ringtone != null && ringtone.isPlaying())
                            ringtone.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    button_accepter_course.setEnabled(true);
                    button_decliner_course.setEnabled(true);
                    progress_main.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                CommunConfigAndFonction.parseVolleyError(volleyError, getApplicationContext());
                button_accepter_course.setEnabled(true);
                button_decliner_course.setEnabled(true);
                progress_main.setVisibility(View.GONE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Cancels an accepted course from the reason panel. The body holds the course id as id, motif
     * 1, 2 or 3 from the checked radio, and the typed comment. On OK it resets the map and the
     * course, starts CheckCourseServiceOld, stops UpdatePositionChauffeurService and sets
     * availability 1. Otherwise only the spinner and the send button are restored.
     */
    public void refuserCourse(AccepteDeclineCourseVo accepteDeclineCourseVo) {
        if (!CommunConfigAndFonction.checkGps(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Avert_active_gps), Toast.LENGTH_LONG).show();
            return;
        }
        this.progress_main.setVisibility(View.VISIBLE);
        button_envoyer_annuler.setEnabled(false);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", accepteDeclineCourseVo.getId_course());
            String motif = "";
            // With no radio checked, motif keeps its initial value.
            switch (radio_annuler.getCheckedRadioButtonId()) {
                case R.id.choix_annuler_1:
                    motif = "1";
                    break;
                case R.id.choix_annuler_2:
                    motif = "2";
                    break;
                case R.id.choix_annuler_3:
                    motif = "3";
                    break;
            }
            jsonObject.put("motif", motif);
            jsonObject.put("commentaire", text_commentaire_annuler.getText());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both the request body and the reply are written to the error log under the refuserCourse
        // tag.
        Log.e("refuserCourse", jsonObject.toString());
        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "annuler_commande_chauffeur", jsonObject, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonObject) {
                Log.e("refuserCourse", jsonObject.toString());

                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    ResponceAccepteDeclineVo responceAccepteDeclineVo = objectMapper.readValue(jsonObject.toString(), ResponceAccepteDeclineVo.class);
                    if (responceAccepteDeclineVo.getStatus().equalsIgnoreCase("OK")) {
                        initMap();
                        Intent intent = new Intent(getApplicationContext(), CheckCourseServiceOld.class);
                        startService(intent);
                        Intent intentUpdate = new Intent(getApplicationContext(), UpdatePositionChauffeurService.class);
                        stopService(intentUpdate);
                        courseDispo = null;
                        view_etap_1.setVisibility(View.GONE);
                        view_etap_2.setVisibility(View.GONE);
                        view_etap_4.setVisibility(View.GONE);
                        image_location.setVisibility(View.VISIBLE);
                        progress_main.setVisibility(View.GONE);
                        button_envoyer_annuler.setEnabled(true);
                        updateDisponibleAccountAfterAccepte(1);
                    } else {
                        progress_main.setVisibility(View.GONE);
                        button_envoyer_annuler.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progress_main.setVisibility(View.GONE);
                    button_envoyer_annuler.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                CommunConfigAndFonction.parseVolleyError(volleyError, getApplicationContext());
                progress_main.setVisibility(View.GONE);
                button_envoyer_annuler.setEnabled(true);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Removes the driver, departure and arrival markers and all route lines, and nulls their
     * references. With markerOrigin null, routing and position uploads are skipped until a new
     * location is read.
     */
    public void initMap() {
        if (markerOrigin != null) {
            markerOrigin = null;
        }
        if (orgin != null) {
            orgin.remove();
            orgin = null;
        }

        if (markerClient != null) {
            markerClient = null;
        }
        if (clientM != null) {
            clientM.remove();
            clientM = null;
        }
        if (markerClient2 != null) {
            markerClient2 = null;
        }
        if (clientM2 != null) {
            clientM2.remove();
            clientM2 = null;
        }

        for (Polyline poly : polylines) {
            poly.remove();
        }
        if (markerOrigin != null && orgin != null) {
            markerOrigin = null;
            orgin.remove();
        }

        if (markerClient != null && clientM != null) {
            markerClient = null;
            clientM.remove();
        }
        polylines.clear();
    }

    /**
     * Declines the offered course with the driver and course ids. On OK it clears the map, starts
     * CheckCourseServiceOld, stops UpdatePositionChauffeurService, hides the offer and step 2,
     * forgets the course, silences the ringtone and sets availability 1. Otherwise the buttons
     * come back and the offer stays shown.
     */
    public void declineCourse(AccepteDeclineCourseVo accepteDeclineCourseVo) {
        if (!CommunConfigAndFonction.checkGps(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Avert_active_gps), Toast.LENGTH_LONG).show();
            return;
        }
        button_decliner_course.setEnabled(false);
        button_accepter_course.setEnabled(false);
        progress_main.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id_chauffeur", accepteDeclineCourseVo.getId_chauffeur());
            jsonObject.put("id_course", accepteDeclineCourseVo.getId_course());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "refuser_course", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    ResponceAccepteDeclineVo responceAccepteDeclineVo = objectMapper.readValue(jsonObject.toString(), ResponceAccepteDeclineVo.class);
                    if (responceAccepteDeclineVo.getStatus().equalsIgnoreCase("OK")) {
                        initMap();
                        Intent intent = new Intent(getApplicationContext(), CheckCourseServiceOld.class);
                        startService(intent);

                        Intent intentUpdate = new Intent(getApplicationContext(), UpdatePositionChauffeurService.class);

                        stopService(intentUpdate);

                        view_etap_1.setVisibility(View.GONE);
                        view_etap_2.setVisibility(View.GONE);
                        button_decliner_course.setEnabled(true);
                        button_accepter_course.setEnabled(true);
                        progress_main.setVisibility(View.GONE);
                        courseDispo = null;
                        if (ringtone != null && ringtone.isPlaying())
                            ringtone.stop();
                        updateDisponibleAccountAfterAccepte(1);
                    } else {
                        button_decliner_course.setEnabled(true);
                        button_accepter_course.setEnabled(true);
                        progress_main.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    button_decliner_course.setEnabled(true);
                    button_accepter_course.setEnabled(true);
                    progress_main.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CommunConfigAndFonction.parseVolleyError(volleyError, getApplicationContext());
                button_decliner_course.setEnabled(true);
                button_accepter_course.setEnabled(true);
                progress_main.setVisibility(View.GONE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Shows step 3 filled from courseDispo. The photo uses the instance loader, which keeps the
     * old image on a network error.
     */
    public void fetchEtap3(String idPassager) {
        this.view_etap_3.setVisibility(View.VISIBLE);
        text_client_name_evaluation.setText(courseDispo.getNom_passager());
        text_adresse_dep_etap_3.setText(courseDispo.getDepart_longue());
        text_adresse_arr_etap_3.setText(courseDispo.getArrivee_longue());
        updatePhotoPassager2(idPassager, profile_client_3, getApplicationContext());
    }

    /**
     * Reports that the client is on board. On OK it switches to the ride: etatDrive 1,
     * UpdatePositionChauffeurService started, map cleared, and step 3 shown in place of step 2. It
     * places the departure and arrival markers from the reply, requests a route between them, sets
     * availability 0 and drops the driver marker. Otherwise it shows an error toast and the
     * buttons come back.
     */
    public void commencerCourse() {
        if (!CommunConfigAndFonction.checkGps(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Avert_active_gps), Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        button_signaler_arriver.setEnabled(false);
        button_decliner_arriver.setEnabled(false);
        progress_main.setVisibility(View.VISIBLE);
        try {
            jsonObject.put("id_course", courseDispo.getId_course());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "declarer_course_commencee_chauffeur", jsonObject, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonObject) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    ResponceAccepteDeclineVo responceAccepteDeclineVo = objectMapper.readValue(jsonObject.toString(), ResponceAccepteDeclineVo.class);
                    if (responceAccepteDeclineVo.getStatus().equalsIgnoreCase("OK")) {
                        etatDrive = 1;
                        Intent service = new Intent(getApplicationContext(), UpdatePositionChauffeurService.class);
                        startService(service);
                        // initMap runs before the new markers are added, so only the departure and
                        // arrival markers remain afterwards.
                        initMap();
                        view_etap_3.setVisibility(View.VISIBLE);
                        view_etap_2.setVisibility(View.GONE);
                        button_signaler_arriver.setEnabled(true);
                        button_decliner_arriver.setEnabled(true);
                        progress_main.setVisibility(View.GONE);

                        markerClient = new MarkerOptions();
                        final LatLng client = new LatLng(Double.parseDouble(responceAccepteDeclineVo.getDep_lat()), Double.parseDouble(responceAccepteDeclineVo.getDep_lng()));
                        BitmapDescriptor icon = bitmapDescriptorFromVector(getApplicationContext(), R.drawable.icon_debut);
                        markerClient.icon(icon);
                        markerClient.position(client);
                        // The camera moves to the departure, then to the arrival. The later route
                        // result frames both, since etatDrive is now 1.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(client, zoomLevel));
                        markerClient.title(courseDispo.getDepart_longue());
                        clientM = map.addMarker(markerClient);

                        if (markerClient2 != null && clientM2 != null) {
                            markerClient2 = null;
                            clientM2.remove();
                        }
                        markerClient2 = new MarkerOptions();
                        final LatLng client2 = new LatLng(Double.parseDouble(responceAccepteDeclineVo.getArr_lat()), Double.parseDouble(responceAccepteDeclineVo.getArr_lng()));
                        BitmapDescriptor icon2 = bitmapDescriptorFromVector(getApplicationContext(), R.drawable.icon_fin);
                        markerClient2.icon(icon2);
                        markerClient2.position(client2);
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(client2, zoomLevel));
                        markerClient2.title(courseDispo.getArrivee_longue());
                        clientM2 = map.addMarker(markerClient2);
                        // Routed between departure and arrival, independent of the driver
                        // position.
                        lunchRouting(markerClient, markerClient2);

                        fetchEtap3("");

                        updateDisponibleAccountAfterAccepte(0);
                        if (markerOrigin != null)
                            markerOrigin = null;
                        if (orgin != null) {
                            orgin.remove();
                            orgin = null;
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
                        button_signaler_arriver.setEnabled(true);
                        button_decliner_arriver.setEnabled(true);
                        progress_main.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    button_signaler_arriver.setEnabled(true);
                    button_decliner_arriver.setEnabled(true);
                    progress_main.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                CommunConfigAndFonction.parseVolleyError(volleyError, getApplicationContext());
                button_signaler_arriver.setEnabled(true);
                button_decliner_arriver.setEnabled(true);
                progress_main.setVisibility(View.GONE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Reports the ride finished. Only the finish button is disabled meanwhile; no spinner is
     * shown. On OK it resets etatDrive and the map, stops UpdatePositionChauffeurService, starts
     * CheckCourseServiceOld, sets availability 1, forgets the course and hides step 3.
     */
    public void terminerCourse() {
        if (!CommunConfigAndFonction.checkGps(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Avert_active_gps), Toast.LENGTH_LONG).show();
            return;
        }

        button_terminer_evaluation.setEnabled(false);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id_course", courseDispo.getId_course());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "declarer_course_terminee_chauffeur", jsonObject, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonObject) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    ResponceAccepteDeclineVo responceAccepteDeclineVo = objectMapper.readValue(jsonObject.toString(), ResponceAccepteDeclineVo.class);
                    if (responceAccepteDeclineVo.getStatus().equalsIgnoreCase("OK")) {
                        etatDrive = 0;
                        initMap();
                        Intent service = new Intent(getApplicationContext(), UpdatePositionChauffeurService.class);
                        stopService(service);
                        Intent serviceCheck = new Intent(getApplicationContext(), CheckCourseServiceOld.class);
                        startService(serviceCheck);
                        updateDisponibleAccountAfterAccepte(1);
                        button_terminer_evaluation.setEnabled(true);
                        courseDispo = null;
                        view_etap_3.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
                        button_terminer_evaluation.setEnabled(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    button_terminer_evaluation.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                button_terminer_evaluation.setEnabled(true);
                CommunConfigAndFonction.parseVolleyError(volleyError, getApplicationContext());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Sends the client rating for the current course under the key course_id, unlike the id_course
     * key of the other course requests. On OK it ends the course the way terminerCourse does,
     * without resetting etatDrive, and hides steps 3 and 5.
     */
    public void evaluationClient() {
        if (!CommunConfigAndFonction.checkGps(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Avert_active_gps), Toast.LENGTH_LONG).show();
            return;
        }
        button_envoyer_evaluation_client.setEnabled(false);
        progress_main.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();

        text_client_name_evaluation = findViewById(R.id.text_client_name_evaluation);
        ratingBar_client_evaluation = findViewById(R.id.ratingBar_client_evaluation);
        commentaire_evaluation = findViewById(R.id.commentaire_evaluation);

        try {
            jsonObject.put("course_id", courseDispo.getId_course());
            // The star rating goes out as a string; 3.5 stars becomes "3.5".
            jsonObject.put("note", "" + ratingBar_client_evaluation.getRating());
            jsonObject.put("commentaire", commentaire_evaluation.getText());
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "evaluer_client_par_chauffeur", jsonObject, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonObject) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    ResponceAccepteDeclineVo responceAccepteDeclineVo = objectMapper.readValue(jsonObject.toString(), ResponceAccepteDeclineVo.class);
                    if (responceAccepteDeclineVo.getStatus().equalsIgnoreCase("OK")) {
                        Intent service = new Intent(getApplicationContext(), UpdatePositionChauffeurService.class);
                        stopService(service);
                        Intent serviceCheck = new Intent(getApplicationContext(), CheckCourseServiceOld.class);
                        startService(serviceCheck);
                        courseDispo = null;
                        view_etap_3.setVisibility(View.GONE);
                        view_etap_5.setVisibility(View.GONE);
                        button_envoyer_evaluation_client.setEnabled(true);
                        progress_main.setVisibility(View.GONE);
                        updateDisponibleAccountAfterAccepte(1);
                        initMap();
                    } else {
                        button_envoyer_evaluation_client.setEnabled(true);
                        progress_main.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    button_envoyer_evaluation_client.setEnabled(true);
                    progress_main.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                CommunConfigAndFonction.parseVolleyError(volleyError, getApplicationContext());
                button_envoyer_evaluation_client.setEnabled(true);
                progress_main.setVisibility(View.GONE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Reports whether this screen is between onResume and onPause.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after the platform's own resume work, so the flag is true only while the screen is
        // resumed.
        activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause, including when another activity covers this one.
        activityPaused();
    }

}
