/*
 * Holds the driver app's shared settings (server base URLs, timeouts, local database name and
 * version, polling intervals) and the static helpers screens call. Those helpers build one shared
 * Volley request queue, turn Volley errors into localized toasts or text, show snackbar or toast
 * messages, check GPS, filter file extensions and load a Base64 image. The request queue is a
 * lazily created static singleton, so whichever overload runs first fixes its configuration for
 * the rest of the process. The URLs are concatenated from protocole once at class initialization,
 * so reassigning protocole later changes the queue branch but not the URLs.
 */
package com.dz.vitvit.chauffeur.Commune;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.dz.vitvit.chauffeur.R;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularimageview.CircularImageView;

public class CommunConfigAndFonction {


    public static String protocole = "https";

    /**
     * Request timeout in milliseconds; SendSmsActivity passes it as the initial timeout of its
     * Volley retry policy.
     */
    public static int time_out = 30000;
    public static String url = protocole+"://driver-api.example/restfull_chauffeur/";
    public static String url_2 = protocole+"://driver-api.example/restfull/show_image_passager?id=";
    public static int dataBaseVersion = 1;
    public static String bdName ="vit_vit_chauffeur_Db";
    public static int time_interval_wait_course=3000;
    public static int time_to_search_course=5000;
    /**
     * 3*60*1000 = 180000 milliseconds, that is three minutes.
     */
    public static int time_to_update_location=3*60*1000;
    /**
     * Shared by both buildRequestQueue overloads; stays null until the first call creates it.
     */
    private static RequestQueue requestQueue = null;


    /**
     * Shows a long snackbar whose colour depends on the action text: "500", compared ignoring
     * case, gives a red background and anything else gives green, with white 15sp text either way.
     * The action button has no click listener, so tapping it only dismisses the snackbar.
     */
    public static void showMessage(String message, String action, View view){
        Snackbar snackbar =Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAction(
                        action,
                        null);
        View sbView = snackbar.getView();
        // Looks up the snackbar's own message view by the Material library's snackbar_text id so
        // its colour and size can be restyled.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        if(action.equalsIgnoreCase("500")) {
            sbView.setBackgroundColor(Color.rgb(182,70,69));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(15);
        }else{
            sbView.setBackgroundColor(Color.rgb(149, 183, 93));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(15);

        }
        snackbar.show();
    }

    /**
     * Creates the queue on the first call only; later calls return the same instance whatever
     * context they pass.
     */
    public static RequestQueue buildRequestQueue(Context context) {
        if (requestQueue == null) {
            // Plain HTTP needs no TLS provider setup, so the default queue is built directly.
            if(protocole.equalsIgnoreCase("http")) {
                requestQueue = Volley.newRequestQueue(context);
            }
             else if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
                // older Android versions need an updated security provider for TLS
                try {
                    ProviderInstaller.installIfNeeded(context);
                } catch (GooglePlayServicesRepairableException e) {
                    GooglePlayServicesUtil.showErrorNotification(e.getConnectionStatusCode(),
                            context);
                    Toast.makeText(context.getApplicationContext(), e.getMessage(),
                            Toast.LENGTH_LONG).show();
                } catch (GooglePlayServicesNotAvailableException e) {
                    Toast.makeText(context.getApplicationContext(), e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
                // still built without the update: a request that fails then reaches its error listener
                requestQueue = Volley.newRequestQueue(context, (HttpStack) new HurlStack());
            } else {
                // Built from the application context rather than the caller's, since the static
                // queue outlives any one screen.
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }

        }
        return requestQueue;
    }

    /**
     * Same branches as the Context overload and the same static field, so only the first of the
     * two calls to run decides how the queue is built.
     */
    public static RequestQueue buildRequestQueue(AppCompatActivity context) {
        if (requestQueue == null) {
            if(protocole.equalsIgnoreCase("http")) {
                requestQueue = Volley.newRequestQueue(context);
            }
            else if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
                try {
                    ProviderInstaller.installIfNeeded(context);
                } catch (GooglePlayServicesRepairableException e) {
                    GooglePlayServicesUtil.showErrorNotification(e.getConnectionStatusCode(),
                            context);
                    Toast.makeText(context.getApplicationContext(), e.getMessage(),
                            Toast.LENGTH_LONG).show();
                } catch (GooglePlayServicesNotAvailableException e) {
                    Toast.makeText(context.getApplicationContext(), e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
                // still built without the update: a request that fails then reaches its error listener
                requestQueue = Volley.newRequestQueue(context, (HttpStack) new HurlStack());
            } else {
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
        }
        return requestQueue;

    }


    /**
     * Branch order matters: Volley's NoConnectionError is a subclass of NetworkError, so it is
     * tested first and gets the timeout message rather than the generic network one. An error of
     * any other type shows no toast at all.
     */
    public  static  void parseVolleyError(VolleyError error,Context context) {
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

            Toast.makeText(context, context.getString(R.string.error_network_timeout), Toast.LENGTH_LONG).show();

        } else if (error instanceof AuthFailureError) {
            Toast.makeText(context, context.getString(R.string.AuthFailureError), Toast.LENGTH_LONG).show();
        } else if (error instanceof ServerError) {
            Toast.makeText(context, context.getString(R.string.ServerError), Toast.LENGTH_LONG).show();
        } else if (error instanceof NetworkError) {
            Toast.makeText(context, context.getString(R.string.NetworkError), Toast.LENGTH_LONG).show();
        } else if (error instanceof ParseError) {
            Toast.makeText(context, context.getString(R.string.ParseError), Toast.LENGTH_LONG).show();
        }

    }

    //Function to check if GPS is on
    public static boolean checkGps(Context context) {
        // Only the GPS provider is checked; network-based location being enabled does not make
        // this return true.
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );

        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {

            return false;
        }
        return true;
    }
    public static void showMessage(String message,Context context){
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();
    }
    public static void showMessage2(String message,Context context){
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();
    }
    /**
     * Same mapping and order as parseVolleyError but returns the text instead of showing it; an
     * unmatched error type falls back to the timeout message with " return" appended.
     */
    public static String returnErreurMessage(VolleyError error,Context context) {
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

            return context.getString(R.string.error_network_timeout);

        } else if (error instanceof AuthFailureError) {
            return context.getString(R.string.AuthFailureError);
        } else if (error instanceof ServerError) {
            return context.getString(R.string.ServerError);
        } else if (error instanceof NetworkError) {
            return context.getString(R.string.NetworkError);
        } else if (error instanceof ParseError) {
            return context.getString(R.string.ParseError);
        }
        return context.getString(R.string.error_network_timeout)+" return";
    }
    /**
     * Takes the extension from the last dot, dot included, and compares it ignoring case. With
     * {".jpg"}: "a.photo.JPG" yields ".JPG", matches and returns false; "a.png" matches nothing
     * and returns true; a name with no dot returns false.
     */
    public static boolean controllePieceJointeExtension(String file, String[] extensions) {
        if (file.lastIndexOf(".") == -1) {
            return false;
        } else {
            String ext = file.substring(file.lastIndexOf('.'), file.length());
            for (String extension : extensions) {
                if (ext.equalsIgnoreCase(extension)) {
                    return false;
                }
            }
            return true;
        }
    }
    /**
     * Instance method, unlike the other helpers; a decoding failure such as malformed Base64 is
     * caught and only printed, leaving the view's image unchanged.
     */
    public void  setImageFromBase64(CircularImageView view,String base64){

        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            view.setImageBitmap(BitmapFactory.decodeByteArray(data,0,data.length));
        }
        catch (Exception e){
            e.printStackTrace();

        }

    }

}
