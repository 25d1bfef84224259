/*
 * Entry screen: tapping the connect button checks that GPS is enabled before routing the user.
 * With GPS on, autologin queries the local user table and, after a short delay, opens PageActivity
 * when a user exists or PutPhoneActivity otherwise, finishing this activity in both cases. With
 * GPS off, a non-cancelable dialog offers to open the system location settings.
 */
package com.dz.vitvit.chauffeur;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.dz.vitvit.chauffeur.Commune.CommunConfigAndFonction;
import com.dz.vitvit.chauffeur.bdd.UtilisateurRepository;

import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private ProgressBar progress_index = null;
    private Button button_se_connecter = null;
    private UtilisateurRepository utilisateurRepository = null;
    /**
     * Request code used when launching the location settings screen for a result.
     */
    private static final int REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        initIhm();
    }

    private void initIhm(){
        progress_index = findViewById(R.id.progress_index);
        // The progress bar stays hidden until autologin starts.
        progress_index.setVisibility(View.GONE);
        button_se_connecter = findViewById(R.id.button_se_connecter);
        utilisateurRepository = new UtilisateurRepository(getApplicationContext(), CommunConfigAndFonction.bdName, null, CommunConfigAndFonction.dataBaseVersion);
    }

    public void statusCheck() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked; network-based location does not count as enabled.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            buildAlertMessageNoGps();
        } else {
            autologin();
        }

    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.active_gps_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.OUI), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE);
                    }
                })
                .setNegativeButton(getString(R.string.NON), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Declining only closes the dialog; the user stays here and can tap
                        // connect again to repeat the check.
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_se_connecter:
                statusCheck();
                break;
            case R.id.condition_text:
                startActivity(new Intent(this, ConditionActivity.class));
                break;
        }
    }

    private void autologin(){
        progress_index.setVisibility(View.VISIBLE);
        // The user table is read at once, before the delay; only whether the result is empty
        // affects where the user is sent.
        final List list = utilisateurRepository.findAllUtilisateur();
        // The 500 ms delay keeps the progress bar visible before leaving. finish removes this
        // screen so back navigation does not return to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!list.isEmpty()) {
                    Intent intent = new Intent(MainActivity.this, PageActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(MainActivity.this, PutPhoneActivity.class);
                    startActivity(intent);
                    finish();
                    progress_index.setVisibility(View.GONE);
                }
            }
        }, 500);
    }

    /**
     * Tag 0 locks the button, shows progress and goes straight to autologin without checking GPS;
     * any other tag is ignored.
     */
    public void switchToIhm(final int tag){
        switch (tag){
            case 0:
                button_se_connecter.setEnabled(false);
                progress_index.setVisibility(View.VISIBLE);
                autologin();
            break;
        }
    }
}
