package com.dz.vitvit.chauffeur;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown after registering and while the server answers "Attente": the account waits for
 * validation.
 */
public class WaitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        getSupportActionBar().hide();
    }
}
