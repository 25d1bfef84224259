/*
 * Runs the phone-number check for the driver app: it sends an SMS code through Firebase phone
 * authentication, signs in with that code, then asks the backend whether a driver already exists
 * for the number. The number arrives in the "telephone" extra; onCreate signs out any previous
 * Firebase user, wires the views, then requests the code. mCallBack stores the verification id
 * that verifyCode later needs, and a successful sign-in triggers sendNumber. An unknown driver
 * goes to AccountCheckActivity with the vehicle types kept in typeVoiture; a known one is saved
 * locally and goes to PageActivity, while a failed request offers a retry dialog.
 */
package com.dz.vitvit.chauffeur;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dz.vitvit.chauffeur.Commune.CommunConfigAndFonction;
import com.dz.vitvit.chauffeur.bdd.Utilisateur;
import com.dz.vitvit.chauffeur.bdd.UtilisateurRepository;
import com.dz.vitvit.chauffeur.vo.ResponceVo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SendSmsActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Filled by onCodeSent; verifyCode builds the credential from it, so a code checked before
     * onCodeSent fires is paired with the empty string.
     */
    private String verificationId = "";
    /**
     * Null on the first request; once onCodeSent stores it, a refresh passes it back so Firebase
     * forces a new SMS.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken = null;
    private FirebaseAuth firebaseAuth;
    /**
     * Static list refilled by sendNumber with the backend's vehicle types when the number has no
     * driver account; cleared first so repeated replies do not pile up duplicate entries.
     */
    public static ArrayList<String>  typeVoiture =new ArrayList<>();
    private ProgressDialog dialogWaitContenuDossier = null;
    private  TextView phone_number =null;
    private String telephone ;
    private TextView input_sms ;
    private ProgressBar progress_id ;
    /**
     * Created in initIhm with the shared database name and version; used to save an existing
     * driver after the backend check.
     */
    private static UtilisateurRepository utilisateurRepository;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        getSupportActionBar().hide();
        FirebaseApp.initializeApp(this);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.setLanguageCode("fr");
        // Drops any user still signed in so the sign-in that follows belongs to this phone number.
        if(FirebaseAuth.getInstance().getCurrentUser()!=null) {
            FirebaseAuth.getInstance().signOut();
        }
        // Must run before the extras are read and before sendVerificationCode, because those use
        // phone_number and progress_id.
        initIhm();
        Bundle extras = getIntent().getExtras();



        if (extras != null) {
            telephone=extras.get("telephone").toString();
            phone_number.setText(telephone);
        }


        sendVerificationCode();



    }
    public void initIhm(){

        input_sms = findViewById(R.id.input_sms);
        input_sms.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                   // verify automatically once the full 6-digit code is entered
                   if(input_sms.getText().toString().length() == 6){
                       verifyCode();
                   }
            }
        });
        phone_number = findViewById(R.id.phone_number);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if(FirebaseAuth.getInstance().getCurrentUser()!=null) {
            FirebaseAuth.getInstance().signOut();
        }
        progress_id = findViewById(R.id.progress_id);
        utilisateurRepository = new UtilisateurRepository(getApplicationContext(),CommunConfigAndFonction.bdName,null, CommunConfigAndFonction.dataBaseVersion);
    }
    private void sendVerificationCode(){

        // Automatic SMS retrieval times out after 60 seconds and callbacks arrive on the main
        // thread, so mCallBack can touch views directly. Passing resendToken turns a repeat call
        // from the refresh button into a forced resend.
        PhoneAuthProvider.getInstance()
                .verifyPhoneNumber(
                        telephone,
                        60,
                        TimeUnit.SECONDS,
                        TaskExecutors.MAIN_THREAD,
                        mCallBack,
                        resendToken
                );
        progress_id.setVisibility(View.VISIBLE);

    }
    /**
     * A field initializer, so the callbacks exist before onCreate calls sendVerificationCode.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallBack = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(@NonNull String s, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            verificationId = s ;
            resendToken = forceResendingToken;
        }

        @Override
        public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
                String code = phoneAuthCredential.getSmsCode();
                progress_id.setVisibility(View.INVISIBLE);
                if(code != null){
                    // the text watcher verifies the 6-digit code
                    input_sms.setText(code);
                }else{
                    // A null SMS code means Firebase verified the number without one, so the
                    // credential is signed in directly instead of going through the text field.
                    signInWithCredential(phoneAuthCredential);
                }
        }

        @Override
        public void onVerificationFailed(@NonNull FirebaseException e) {
            progress_id.setVisibility(View.INVISIBLE);
            Log.e("TAGS", "verification failed", e);
            ((TextView) findViewById(R.id.text_error)).setText(getString(R.string.ERROR));
        }

        @Override
        public void onCodeAutoRetrievalTimeOut(@NonNull String s) {
            // Only hides the spinner; the user can still type the code by hand or tap refresh.
            super.onCodeAutoRetrievalTimeOut(s);
            progress_id.setVisibility(View.INVISIBLE);
        }
    };
    @Override
    public void onClick(View v) {
        // image_refresh requests a new code via sendVerificationCode; image_back leaves the
        // screen.
        switch (v.getId()) {
            case R.id.image_refresh:
                sendVerificationCode();
                break;

            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Called by the text watcher once six characters are entered. Any exception while building the
     * credential or starting sign-in is caught, logged, and shown as the generic error text with
     * the spinner hidden.
     */
    private void verifyCode(){
        if(input_sms.getText().toString().isEmpty()){
            TextView text_error = findViewById(R.id.text_error);
            text_error.setText(this.getString(R.string.EMPTY_FEILD));
        }else{
            try {
                progress_id.setVisibility(View.VISIBLE);
                   PhoneAuthCredential credential =PhoneAuthProvider.getCredential(verificationId, input_sms.getText().toString());
                signInWithCredential(credential);
            }catch (Exception e){

                Log.e("TAGS", "verification failed", e);
                ((TextView) findViewById(R.id.text_error)).setText(getString(R.string.ERROR));
                progress_id.setVisibility(View.INVISIBLE);
                if (dialogWaitContenuDossier != null && dialogWaitContenuDossier.isShowing()) {
                    dialogWaitContenuDossier.dismiss();
                }
            }

        }
    }
    private void signInWithCredential(PhoneAuthCredential credential){
        progress_id.setVisibility(View.VISIBLE);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Success moves on to the backend check in sendNumber; failure shows
                        // Firebase's exception message as a toast.
                        if (task.isSuccessful()) {


                            Log.e("TAGS", "YESSS");
                            progress_id.setVisibility(View.INVISIBLE);
                            sendNumber();

                        } else {
                            progress_id.setVisibility(View.INVISIBLE);

                            CommunConfigAndFonction.showMessage(task.getException().getMessage(), getApplicationContext());

                        }
                    }
                });
    }
    private ProgressDialog dialogWait = null;
    public void sendNumber() {
        // Indeterminate wait dialog kept in a field so both the response and the error listener
        // can dismiss it.
        dialogWait = ProgressDialog.show(this, "", this.getString(R.string.PLEASWAIT),true);
        JSONObject para =new JSONObject();
        try {
            para.put("tel",telephone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the shared static queue, whose TLS setup was fixed by whichever call created it
        // first.
        RequestQueue requestQueue = CommunConfigAndFonction.buildRequestQueue(SendSmsActivity.this);
        JsonObjectRequest myReq = new JsonObjectRequest(Request.Method.POST,
                CommunConfigAndFonction.url + "site_if_chauffeur_exist",
                para,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        ObjectMapper mapper = new ObjectMapper();
                        try {

                            // Dismissed before parsing so it closes even if mapping fails; the
                            // catch dismisses it again only while it is still showing.
                            if (dialogWait.isShowing())
                                dialogWait.dismiss();
                            ResponceVo responce = mapper.readValue(jsonObject.toString(), ResponceVo.class);
                            // existe is compared as text: "false", in any case, means no driver
                            // for this number, and any other value is treated as an existing
                            // driver.
                            if(responce.getExiste().equalsIgnoreCase("false")){
                                typeVoiture.clear();
                                typeVoiture.addAll(responce.getType());

                                Intent v = new Intent(SendSmsActivity.this, AccountCheckActivity.class);
                                v.putExtra("telephone",telephone);
                                startActivity(v);

                            }
                            else {
                                 // Saves a local user with an empty token, the backend id as text,
                                 // both name fields, the verified number and sexe fixed to "1".
                                 Utilisateur utilisateur = new Utilisateur();
                                 utilisateur.setToken("");
                                 utilisateur.setIdUser(""+responce.getId());
                                 utilisateur.setNom(responce.getNom());
                                 utilisateur.setPrenom(responce.getPrenom());
                                 utilisateur.setTel(telephone);
                                 utilisateur.setSexe("1");
                                 utilisateurRepository.create(utilisateur);
                                 switchToIhm(0);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (dialogWait.isShowing())
                                dialogWait.dismiss();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        CommunConfigAndFonction.parseVolleyError(volleyError,getApplicationContext());
                        if (dialogWait != null)
                            dialogWait.dismiss();
                        createDialogErreurSendNumber(volleyError);

                    }
                });
        // With Volley's defaults of one retry and a backoff multiplier of 1, the first attempt
        // waits 30000 ms and the retry 30000 + 30000*1 = 60000 ms.
        myReq.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(myReq);
    }
    /**
     * Only case 0 exists: it opens PageActivity with NEW_TASK and CLEAR_TASK so back navigation
     * cannot return to this verification screen; other values do nothing.
     */
    public void switchToIhm(int i) {
        switch (i) {
            case 0:

                try {
                    Intent intent = new Intent(this, PageActivity.class);
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    this.startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
        }
    }
    /**
     * Shows the mapped error text; ACTUALISER calls sendNumber again, which opens a new wait
     * dialog and sends a new request each time. There is no negative button.
     */
    public void createDialogErreurSendNumber(VolleyError erreur) {

        new AlertDialog.Builder(this)
                .setTitle(R.string.ERREUR)
                .setMessage(CommunConfigAndFonction.returnErreurMessage(erreur,getApplicationContext()))
                .setPositiveButton(R.string.ACTUALISER,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                sendNumber();
                            }

                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
