/*
 * Background service that, while a user is stored locally, periodically asks the server whether a
 * ride is available near the driver and alerts the driver. onCreate loads the first stored user
 * and starts a Timer whose MainTask posts to tickHandler; the handler gets the last known location
 * through a short-lived GoogleApiClient, and onConnected passes it to findCourseDisbonible, which
 * POSTs it to chercher_course. A status of OUI brings PageActivity forward or hands the ride to it
 * and plays the ringtone; other statuses stop the ringtone. The timer and ringtone are static and
 * so shared by every instance.
 */
package com.dz.vitvit.chauffeur.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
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
import com.dz.vitvit.chauffeur.vo.CourseConcerneVo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

public class CheckCourseServiceOld extends Service {
    /**
     * Replaced in startService; onDestroy cancels whichever timer was created last.
     */
    private static Timer timer = new Timer();
    private UtilisateurRepository utilisateurRepository = null;
    private Context context;
    private Utilisateur userSession = null;
    /**
     * Shared with the static playSound so every caller starts and stops the same Ringtone.
     */
    public static Ringtone ringtone = null;

    @SuppressLint("HandlerLeak")
    private final Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // No user means no request, since the request body needs the user id.
                if (userSession != null) {
                    findMyLocationService(context,userSession.getIdUser());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * A new client is built per tick; the location arrives asynchronously in onConnected, which
     * then disconnects it.
     */
    public void  findMyLocationService(Context context, String userId)
    {
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();

        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // Null when no fix is cached, in which case this tick sends nothing.
                Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                mGoogleApiClient.disconnect();
                if (mLastLocation != null) {
                    try {
                        // Coordinates travel as decimal strings, e.g. 36.75 becomes "36.75".
                        String latitude = "" + mLastLocation.getLatitude();
                        String longitude = "" + mLastLocation.getLongitude();
                        findCourseDisbonible(context,latitude,longitude);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            @Override
            public void onConnectionSuspended(int i) {}
        };

        GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}
        };

        mGoogleApiClient.registerConnectionCallbacks(connectionCallbacks);
        mGoogleApiClient.registerConnectionFailedListener(onConnectionFailedListener);
        mGoogleApiClient.connect();
    }

    /**
     * Scans running tasks for one whose root activity has the given class name, compared
     * case-insensitively; false when none matches.
     */
    protected Boolean isActivityRunning(Class activityClass)  {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService (Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase( task.baseActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void findCourseDisbonible(Context context,String lat,String lng)
    {
        JSONObject jsonBody = new JSONObject();
        try {
            // A failed put only leaves that field out of the body; the request is still sent.
            jsonBody.put("id", userSession.getIdUser());
            jsonBody.put("lat", lat);
            jsonBody.put("lng", lng);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final RequestQueue queue = CommunConfigAndFonction.buildRequestQueue(context);
        // Volley delivers onResponse on the main thread, where activities are started and
        // PageActivity's static state is set.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CommunConfigAndFonction.url + "chercher_course", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    // A response that does not map onto CourseConcerneVo throws and is caught
                    // below, so that tick gives no alert.
                    CourseConcerneVo courseConcerneVo = objectMapper.readValue(response.toString(), CourseConcerneVo.class);
                    if(courseConcerneVo.getStatus().equalsIgnoreCase("OUI")) {
                        // PageActivity not in any task: it is launched and the ringtone starts,
                        // while the service keeps polling.
                        if (!isActivityRunning(PageActivity.class)) {
                            Intent mainActivity = new Intent(context,PageActivity.class);
                            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(mainActivity);
                            playSound(context);
                        } else {
                            // Running but hidden: it is brought forward and given the ride, the
                            // service is stopped, which cancels the timer in onDestroy, and the
                            // client's phone is stored on PageActivity.
                            if (!PageActivity.isActivityVisible()) {
                                Intent openMainActivity = new Intent(context, PageActivity.class);
                                openMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(openMainActivity);
                                PageActivity.fetchDataCourseConcerner(courseConcerneVo,context);
                                Intent intent = new Intent(context, CheckCourseServiceOld.class);
                                context.stopService(intent);
                                playSound(context);
                                PageActivity.phone = courseConcerneVo.getTel();
                            } else {
                                PageActivity.fetchDataCourseConcerner(courseConcerneVo,context);
                                Intent intent = new Intent(context, CheckCourseServiceOld.class);
                                context.stopService(intent);
                                playSound(context);
                                PageActivity.phone = courseConcerneVo.getTel();
                            }
                        }
                    } else {
                        // Stops a ringtone still playing from an earlier hit once the server
                        // reports no ride.
                        stopSound();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Creates the Ringtone lazily from the default ringtone URI and skips play while it is already
     * playing, so repeated hits do not restart the sound.
     */
    static public void playSound(Context context)  {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if(ringtone ==null){
                ringtone = RingtoneManager.getRingtone(context, notification);
            }
            if (!ringtone.isPlaying()) {
                ringtone.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopSound()
    {
        if(ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        utilisateurRepository = new UtilisateurRepository(context, CommunConfigAndFonction.bdName, null, CommunConfigAndFonction.dataBaseVersion);
        List<Utilisateur> list = utilisateurRepository.findAllUtilisateur();
        // Without a stored user no timer is scheduled and the service stays idle.
        if (!list.isEmpty()) {
            userSession = list.get(0);
            startService();
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        // Asks the system to recreate the service after it is killed, which reruns onCreate and
        // reloads the user.
        return START_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    private void startService() {
        timer = new Timer();
        // First run after one full period, then every time_to_search_course milliseconds.
        timer.scheduleAtFixedRate(new MainTask(tickHandler), CommunConfigAndFonction.time_to_search_course, CommunConfigAndFonction.time_to_search_course);
    }

    @Override
    public void onDestroy() {
        // Stops further ticks; requests already queued still complete.
        timer.cancel();
    }
}
