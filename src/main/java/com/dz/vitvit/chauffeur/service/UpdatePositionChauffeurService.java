/*
 * Background service that, while a user is stored locally, periodically sends the driver's current
 * position for the ride PageActivity holds. onCreate reads the first stored user and, if one
 * exists, schedules a Timer whose MainTask posts to tickHandler. Each tick builds a
 * GoogleApiClient, reads the last known location in onConnected and passes it to
 * updatePositionChauffeurInCourse, which POSTs id_course, lat and lng to
 * update_position_chauffeur. Replies and errors are ignored, so a failed update is just followed
 * by the next tick's.
 */
package com.dz.vitvit.chauffeur.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dz.vitvit.chauffeur.Commune.CommunConfigAndFonction;
import com.dz.vitvit.chauffeur.PageActivity;
import com.dz.vitvit.chauffeur.bdd.Utilisateur;
import com.dz.vitvit.chauffeur.bdd.UtilisateurRepository;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Timer;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class UpdatePositionChauffeurService extends Service {
    private Timer timer;
    /**
     * The service itself, kept so the handler and callbacks can pass it on as Context.
     */
    private Context context;
    private Utilisateur userSession = null;
    private UtilisateurRepository utilisateurRepository = null;

    @SuppressLint("HandlerLeak")
    private final Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(@NotNull Message msg) {
            try {
                // Ticks do nothing while no user is loaded.
                if (userSession != null) updateMyLocationService(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public void updateMyLocationService(Context context) {
        // A new client per tick; onConnected reads the location once connected, then disconnects it.
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();

        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // Null when no cached fix exists, in which case this tick sends nothing.
                Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                mGoogleApiClient.disconnect();
                if (mLastLocation != null) {
                    // Coordinates are sent as strings, e.g. 36.7538 becomes "36.7538".
                    String latitude = "" + mLastLocation.getLatitude();
                    String longitude = "" + mLastLocation.getLongitude();
                    updatePositionChauffeurInCourse(context, latitude, longitude);
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
            }
        };
        GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            }
        };

        mGoogleApiClient.registerConnectionCallbacks(connectionCallbacks);
        mGoogleApiClient.registerConnectionFailedListener(onConnectionFailedListener);
        mGoogleApiClient.connect();
    }

    public void updatePositionChauffeurInCourse(Context context, String lat, String lng) {
        // The position is sent only when PageActivity holds a course and a user is stored;
        // otherwise the location fetched above is dropped.
        if (PageActivity.courseDispo != null && userSession != null) {
            JSONObject jsonBody = new JSONObject();
            try {
                // The ride id is read from PageActivity's static course at send time, so a change
                // of ride there is picked up on the next tick.
                jsonBody.put("id_course", PageActivity.courseDispo.getId_course());
                jsonBody.put("lat", lat);
                jsonBody.put("lng", lng);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            final RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(context);
            // Both listeners are empty: the response body is never read and errors are not retried
            // beyond the retry policy below.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "update_position_chauffeur", jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // Timeout is the shared time_out, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        this.utilisateurRepository = new UtilisateurRepository(getApplicationContext(), CommunConfigAndFonction.bdName, null, CommunConfigAndFonction.dataBaseVersion);
        // Reads every stored user; the first one becomes the session user.
        List<Utilisateur> list = utilisateurRepository.findAllUtilisateur();
        // With no stored user the timer is never created and the service does nothing.
        if (!list.isEmpty()) {
            userSession = list.get(0);
            startService();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so this service can be started but not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void startService() {
        // First tick runs at once (delay 0), then every time_to_update_location milliseconds.
        timer = new Timer();
        if (timer != null)
            timer.scheduleAtFixedRate(new MainTask(tickHandler), 0, CommunConfigAndFonction.time_to_update_location);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the timer only exists when a user session was found in onCreate
        if (this.timer != null)
            this.timer.cancel();
    }
}
