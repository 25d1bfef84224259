/*
 * Shows a driver sign-up form, prefilled with the phone number from the "telephone" intent extra,
 * and posts its fields as JSON to the server's submit_new_chauffeur endpoint. initIhm binds the
 * views, fills the vehicle-type spinner from SendSmsActivity.typeVoiture and the gender spinner
 * with two strings, and opens the local user repository. createAccount checks both names,
 * snapshots the form through getAccountIhm, shows a progress dialog and queues a Volley request.
 * On an "ok" status the response handler stores a Utilisateur with the id the server returned and
 * calls switchToIhm(1). Every other outcome dismisses the dialog and re-enables the submit button
 * so the user can retry.
 */
package com.dz.vitvit.chauffeur;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dz.vitvit.chauffeur.Commune.CommunConfigAndFonction;
import com.dz.vitvit.chauffeur.adapter.SpinnerAdapterList;
import com.dz.vitvit.chauffeur.adapter.TypeVoitureAdapter;
import com.dz.vitvit.chauffeur.bdd.Utilisateur;
import com.dz.vitvit.chauffeur.bdd.UtilisateurRepository;
import com.dz.vitvit.chauffeur.vo.AccountVo;
import com.dz.vitvit.chauffeur.vo.ResponceVo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class AccountCheckActivity extends AppCompatActivity implements View.OnClickListener {

    private String  number = "";
    /**
     * Static, so every instance shares one repository, and it is replaced each time initIhm runs;
     * the success callback saves through whichever repository was built last.
     */
    private static UtilisateurRepository utilisateurRepository;

    private EditText  editText_Number = null;
    private ProgressDialog dialogWaitContenuDossier = null;

    private EditText editText_nom = null;
    private EditText editText_prenom = null;
    private TextView editText_naissance = null;
    private EditText editText_marque = null;
    private EditText editText_model = null;
    private EditText editText_v_annee = null;
    private Button button_creer_compte = null;

    /**
     * Both spinners are read by position: position plus one, as a string, becomes the value sent
     * for v_type and genre.
     */
    private Spinner editText_v_type = null;
    private Spinner editText_sexe= null;
    /**
     * Set only from the intent extra, so it stays null when the activity starts without extras;
     * the saved Utilisateur takes its phone from here rather than from the editable number field.
     */
    private String telephone;
    private ArrayList<String> listSpinner = new ArrayList<>();
    private ArrayList<String> listSexe = new ArrayList<>();
    private SpinnerAdapterList sexeAdapter;
    private CoordinatorLayout layout_ihm = null ;
    private TypeVoitureAdapter typeVoitureAdapter =null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_check);
        getSupportActionBar().hide();
        initIhm();
        Bundle extras = getIntent().getExtras();
        // When extras are present they must hold a "telephone" entry, because its value is
        // dereferenced with toString.
        if(extras != null){
            telephone = extras.get("telephone").toString();
            editText_Number.setText(telephone);
        }
        getAccount();
    }

    private void initIhm(){
        layout_ihm = findViewById(R.id.layout_ihm);
        editText_Number = findViewById(R.id.editText_Number);
        editText_nom = findViewById(R.id.editText_nom);
        editText_prenom = findViewById(R.id.editText_prenom);
        editText_naissance = findViewById(R.id.editText_naissance);
        editText_marque = findViewById(R.id.editText_marque);
        editText_model = findViewById(R.id.editText_model);
        editText_v_annee = findViewById(R.id.editText_v_annee);
        button_creer_compte = findViewById(R.id.button_creer_compte);

        editText_v_type = findViewById(R.id.editText_v_type);
        utilisateurRepository = new UtilisateurRepository(getApplicationContext(), CommunConfigAndFonction.bdName, null, CommunConfigAndFonction.dataBaseVersion);
        // The order of SendSmsActivity.typeVoiture fixes the codes: its first entry is sent as
        // v_type "1", its second as "2", and so on.
        for (String s : SendSmsActivity.typeVoiture) {
            listSpinner.add(s);
        }
        typeVoitureAdapter  = new TypeVoitureAdapter(getApplicationContext(), listSpinner);
        editText_v_type.setAdapter(typeVoitureAdapter);

        // The insertion order fixes the codes: HOMME at position 0 is sent as genre "1", FEMME at
        // position 1 as "2".
        listSexe.add(getString(R.string.HOMME));
        listSexe.add(getString(R.string.FEMME));

        editText_sexe = findViewById(R.id.editText_sexe);
        sexeAdapter = new SpinnerAdapterList(getApplicationContext(), listSexe);
        editText_sexe.setAdapter(sexeAdapter);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the request object from the current field contents. The licence, colour and plate
     * fields have no input here and are always set to empty strings.
     */
    public AccountVo getAccountIhm(){
        AccountVo accountVo = new AccountVo();
        accountVo.setTel(editText_Number.getText().toString());
        accountVo.setAnne_permis("");
        accountVo.setDate_delivrance_permis("");
        accountVo.setDate_naissance(editText_naissance.getText().toString());
        accountVo.setN_permis("");
        accountVo.setNom(editText_nom.getText().toString());
        accountVo.setPrenom(editText_prenom.getText().toString());
        accountVo.setV_annee(editText_v_annee.getText().toString());
        accountVo.setV_couleur("");
        accountVo.setV_marque(editText_marque.getText().toString());
        accountVo.setV_matricule("");
        accountVo.setV_model(editText_model.getText().toString());
        // Position is zero-based, so the third vehicle type in the list yields "3".
        accountVo.setV_type((editText_v_type.getSelectedItemPosition() + 1) + "");
        return accountVo;
    }

    public void getAccount(){
    }

    public void createAccount(){
        // The button is disabled before validation so a second tap cannot queue a duplicate
        // request; the early return and each failure path re-enable it, while the success path
        // leaves the screen instead.
        button_creer_compte.setEnabled(false);
        // Both names need at least three characters: "Al" is rejected and "Ali" passes. Rejection
        // only re-enables the button and shows no message.
        if(editText_nom.getText().toString().isEmpty() || editText_prenom.getText().toString().isEmpty()
            || editText_nom.getText().toString().length() < 3 || editText_prenom.getText().toString().length() < 3
        ) {
            button_creer_compte.setEnabled(true);
            return;
        }
        // Non-cancelable progress dialog; each response and error path checks isShowing before
        // dismissing it.
        dialogWaitContenuDossier = ProgressDialog.show(this, "", getString(R.string.PLEASWAIT), true);
        AccountVo accountVo = getAccountIhm();
        // The JSON keys are the field names the endpoint receives; genre is not part of AccountVo
        // and is read straight from the gender spinner.
        JSONObject postparams = new JSONObject();
        try {
            postparams.put("tel", accountVo.getTel());
            postparams.put("nom", accountVo.getNom());
            postparams.put("prenom", accountVo.getPrenom());
            postparams.put("date_naissance", accountVo.getDate_naissance());
            postparams.put("n_permis", accountVo.getN_permis());
            postparams.put("date_delivrance_permis", accountVo.getDate_delivrance_permis());
            postparams.put("anne_permis", accountVo.getAnne_permis());
            postparams.put("v_marque", accountVo.getV_marque());
            postparams.put("v_model", accountVo.getV_model());
            postparams.put("v_annee", accountVo.getV_annee());
            postparams.put("v_couleur", accountVo.getV_couleur());
            postparams.put("v_matricule", accountVo.getV_matricule());
            postparams.put("v_type", accountVo.getV_type());
            postparams.put("genre",(editText_sexe.getSelectedItemPosition() + 1)+"");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestQueue requestQueue = CommunConfigAndFonction.buildRequestQueue(AccountCheckActivity.this);
        JsonObjectRequest jsonObjReq2 = new JsonObjectRequest(Request.Method.POST,
                CommunConfigAndFonction.url+"submit_new_chauffeur", postparams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            ResponceVo responceVo = mapper.readValue(response.toString(), ResponceVo.class);
                            if(responceVo.getStatus().equalsIgnoreCase("ok")){
                                // The local record gets an empty token and the server id. Names
                                // and gender are read from the widgets again when the response
                                // arrives, not taken from the accountVo snapshot.
                                Utilisateur utilisateur = new Utilisateur();
                                utilisateur.setToken("");
                                utilisateur.setIdUser(""+responceVo.getId());
                                utilisateur.setNom(editText_nom.getText().toString());
                                utilisateur.setPrenom(editText_prenom.getText().toString());
                                utilisateur.setTel(telephone);
                                utilisateur.setSexe((editText_sexe.getSelectedItemPosition() + 1)+"");
                                utilisateurRepository.create(utilisateur);

                                // The dialog is dismissed before navigating, because switchToIhm
                                // clears the task and this activity with it.
                                if(dialogWaitContenuDossier.isShowing()){
                                    dialogWaitContenuDossier.dismiss();
                                }
                                switchToIhm(1);
                            } else {
                                // Non-ok status: a toast is shown and the form stays on screen
                                // with the button re-enabled for another attempt.
                                Toast.makeText(AccountCheckActivity.this,  getText(R.string.Pas_creation_de_compte), Toast.LENGTH_LONG).show();
                                button_creer_compte.setEnabled(true);
                                if(dialogWaitContenuDossier.isShowing()){
                                    dialogWaitContenuDossier.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            button_creer_compte.setEnabled(true);
                            if(dialogWaitContenuDossier.isShowing()){
                                dialogWaitContenuDossier.dismiss();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures are handed to parseVolleyError with the
                        // application context, and then the form is unlocked.
                        CommunConfigAndFonction.parseVolleyError(error, getApplicationContext());
                        button_creer_compte.setEnabled(true);
                        if(dialogWaitContenuDossier.isShowing()){
                            dialogWaitContenuDossier.dismiss();
                        }
                    }
                });
        // The timeout comes from CommunConfigAndFonction.time_out; the retry count and backoff
        // multiplier keep Volley's defaults.
        jsonObjReq2.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjReq2);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
    /**
     * Code 1 opens WaitActivity and code 0 opens PageActivity, both with NEW_TASK and CLEAR_TASK
     * so the existing back stack, this screen included, is discarded. Any other code does nothing.
     */
    public void switchToIhm(final int code){
        Intent startMain;
        switch (code){
            case 1:
                try {
                    startMain =  new Intent(this, WaitActivity.class);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(startMain);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0:
                try {
                    startMain =  new Intent(this, PageActivity.class);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(startMain);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Shows an alert whose text comes from returnErreurMessage for the given error. Its ACTUALISER
     * button only closes the alert and triggers no retry.
     */
    public void createDialogErreurSendNumber(final VolleyError error ) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.ERREUR)
                .setMessage(CommunConfigAndFonction.returnErreurMessage(error, getApplicationContext()))
                .setPositiveButton(R.string.ACTUALISER, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing but close the dialog
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the submit button runs createAccount, and the birth-date field
        // opens a date picker.
        switch (v.getId()) {
            case R.id.button_creer_compte:
                createAccount();
                break;
            case R.id.editText_naissance:
                // The picker opens on the current day taken from the device calendar.
                Calendar mcurrentDate = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // DatePicker months are zero-based, hence the +1. Single-digit month and
                        // day are zero-padded, so month index 0 and day 7 become "01" and "07",
                        // giving a YYYY-MM-DD string.
                        String year = selectedyear+"";
                        String month = (selectedmonth+1)+"";
                        if (month.length() == 1)
                            month = "0" + month;
                        String day = selectedday+"";
                        if (day.length() == 1)
                            day = "0" + day;
                        editText_naissance.setText(year+"-"+month+"-"+day);
                    }
                };
                int year = mcurrentDate.get(Calendar.YEAR);
                int month = mcurrentDate.get(Calendar.MONTH);
                int day = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog d = new DatePickerDialog(this,
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        onDateSetListener, year, month, day);
                // A transparent window background leaves only the Holo dialog theme visible around
                // the picker.
                d.getWindow().setBackgroundDrawableResource(R.color.TRANSPARENT);
                d.show();
                break;
        }

    }
}
