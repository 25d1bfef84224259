/*
 * Collects the driver's phone number as a country code chosen from R.array.CountryCodes plus a
 * local number typed in a field. On submit the number must be non-empty, exactly nine characters
 * long and must not start with zero. A number that passes is joined to the code and passed to
 * SendSmsActivity in the "telephone" extra. The back image and the conditions link are handled by
 * the same click dispatcher.
 */
package com.dz.vitvit.chauffeur;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dz.vitvit.chauffeur.Commune.CommunConfigAndFonction;
import com.dz.vitvit.chauffeur.adapter.SpinnerAdapterList;

import java.util.ArrayList;
import java.util.Arrays;

public class PutPhoneActivity extends AppCompatActivity implements View.OnClickListener {
    private String[] countryCodes;
    private Spinner input_indicature;
    private SpinnerAdapterList indicatureGroupe;
    private TextView editText_Number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_put_phone);
        getSupportActionBar().hide();
        initIhm();
    }

    public void initIhm(){
        // The spinner lists the CountryCodes resource entries in array order, copied into a
        // mutable list for the adapter.
        countryCodes = getResources().getStringArray(R.array.CountryCodes);
        ArrayList<String> listSpinner = new ArrayList<>();
        listSpinner.addAll(Arrays.asList(countryCodes));

        input_indicature = findViewById(R.id.input_indicature);
        indicatureGroupe = new SpinnerAdapterList(this, listSpinner);
        input_indicature.setAdapter(indicatureGroupe);
        editText_Number = findViewById(R.id.editText_Number);
        // Preselects the third entry, so the CountryCodes array must hold at least three items.
        input_indicature.setSelection(2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_envoye:
                // Checks run in order (empty, length, leading zero); each failure shows a message
                // with code "500" on the content view and stops before anything is sent.
                if (editText_Number.getText().toString().isEmpty()) {
                    CommunConfigAndFonction.showMessage(getString(R.string.EMPTY_FEILD), "500", findViewById(android.R.id.content));
                    return;
                }
                // The number must have exactly 9 digits
                if (editText_Number.getText().toString().length() > 9 || editText_Number.getText().toString().length() < 9) {
                    CommunConfigAndFonction.showMessage(getString(R.string.PHONE_NOT_CORRECT), "500", findViewById(android.R.id.content));
                    return;
                }
                // indexOf returning 0 means the first character is '0', so a number such as
                // "012345678" is rejected.
                if( editText_Number.getText().toString().indexOf("0") == 0){
                    CommunConfigAndFonction.showMessage(getString(R.string.PHONE_NOT_ZERO), "500", findViewById(android.R.id.content));
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), SendSmsActivity.class);
                // The selected code text is followed directly by the typed number with no
                // separator; the key is the same "telephone" extra that AccountCheckActivity
                // reads.
                intent.putExtra("telephone", input_indicature.getSelectedItem().toString()+editText_Number.getText());
                startActivity(intent);
                break;
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.condition_text:
                startActivity(new Intent(this, ConditionActivity.class));
                break;
        }
    }
}
