/*
 * Shows a driver's profile in an editable form and sends edits back to the server. onCreate binds
 * the views, reads the driver id, session id and sexe from the launching intent, then starts two
 * Volley requests: a POST that fills the text fields and a GET that loads the Base64 profile
 * photo. Tapping the photo opens the system document picker, and onActivityResult shows the chosen
 * image and sets isUpdatePicture. Pressing update posts every field plus an optional Base64 image.
 * On an OK status it rewrites the local user table and refreshes the static header views of
 * PageActivity, including its photo through a second image GET. The views must be bound and the
 * ids read before any request starts, because the callbacks write into those views and the URLs
 * and bodies use those ids.
 */
package com.dz.vitvit.chauffeur;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.dz.vitvit.chauffeur.Commune.CommunConfigAndFonction;
import com.dz.vitvit.chauffeur.bdd.Utilisateur;
import com.dz.vitvit.chauffeur.bdd.UtilisateurRepository;
import com.dz.vitvit.chauffeur.vo.AccountVo;
import com.dz.vitvit.chauffeur.vo.ResponceVo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Also acts as the click listener for the back arrow, the update button and the profile photo, and
 * dispatches on view id in onClick.
 */
public class AccountActivity extends AppCompatActivity  implements View.OnClickListener {
    /**
     * Static, so every instance shares it. Each call to initIhm replaces it with a new repository.
     */
    private static UtilisateurRepository utilisateurRepository;
    private EditText editText_nom_update = null;
    private EditText editText_prenom_update = null;
    private EditText editText_marque_update = null;
    private EditText editText_model_update = null;
    private EditText editText_v_annee_update = null;
    private EditText editText_v_couleur_update = null;
    private EditText editText_v_matricule_update = null;
    /**
     * Both ids come from intent extras in onCreate. id_session is parsed as an int only when an
     * update succeeds.
     */
    private String id_chauffaur = "";
    private String id_session = "";
    /**
     * Shared by the profile load and the update. Each branch of their listeners dismisses it.
     */
    private ProgressDialog dialogWaitContenuDossier = null ;
   /**
    * Tags the picker launch so onActivityResult can recognise its result.
    */
   private int REQUEST_CODE = 43;
    private int tailleX = 4096 ;
    private CircularImageView image_profile = null ;
    /**
     * Becomes true only after the picker returns an image. Until then updateProfile does not
     * re-encode the photo.
     */
    private boolean isUpdatePicture = false ;
    /**
     * Holds the last encoded photo and is always sent as the "image" field. It stays empty if no
     * new photo was chosen.
     */
    private String image = "";
    /**
     * Only passed through to the Utilisateur row written after a successful update.
     */
    private String sexe = "";



    /**
     * The order matters: initIhm must bind the views before the requests whose callbacks fill
     * them, and the extras must be read before those requests build their URL and body.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        getSupportActionBar().hide();
        checkWritingPermission();
        initIhm();
        id_chauffaur = getIntent().getStringExtra("id_chauffaur");
        id_session = getIntent().getStringExtra("id_session");
        sexe = getIntent().getStringExtra("sexe");
        getProfileChauffaur();
        getPhotoProfile();

    }

    /**
     * Asks for write storage permission with request code 1. The request is made only when
     * permission is missing and Android gives no reason to show a rationale first.
     */
    private void checkWritingPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(AccountActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(AccountActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

    }

    /**
     * Fires an intent to spin up the "file chooser" UI and select an image.
     */
    public void openDialogFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Filter to show only images, using the image MIME data type.
        intent.setType("image/*");

        // The chosen document comes back through onActivityResult with this request code.
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void initIhm() {
        editText_nom_update = findViewById(R.id.editText_nom_update);
        editText_prenom_update = findViewById(R.id.editText_prenom_update);
        editText_marque_update = findViewById(R.id.editText_marque_update);
        editText_model_update = findViewById(R.id.editText_model_update);
        editText_v_annee_update = findViewById(R.id.editText_v_annee_update);
        editText_v_couleur_update = findViewById(R.id.editText_v_couleur_update);
        editText_v_matricule_update = findViewById(R.id.editText_v_matricule_update);
        image_profile = findViewById(R.id.image_profile) ;

        // Opens the local user store with the database name and version shared through
        // CommunConfigAndFonction, using the application context.
        utilisateurRepository = new UtilisateurRepository(getApplicationContext(), CommunConfigAndFonction.bdName, null, CommunConfigAndFonction.dataBaseVersion);
    }

    /**
     * Copies the parsed server values into the form. It is called only when the load returns
     * status "Ok".
     */
    public void fetchDataToIhm(AccountVo accountVo) {
        editText_nom_update.setText(accountVo.getNom());
        editText_prenom_update.setText(accountVo.getPrenom());
        editText_v_annee_update.setText(accountVo.getV_annee());

        editText_marque_update.setText(accountVo.getV_marque());
        editText_v_matricule_update.setText(accountVo.getV_matricule());
        editText_model_update.setText(accountVo.getV_model());
        editText_v_couleur_update.setText(accountVo.getV_couleur());
        editText_v_matricule_update.setText(accountVo.getV_matricule());
    }

    public void getProfileChauffaur() {

        // Shows an indeterminate dialog that blocks the screen until one of the listeners below
        // dismisses it.
        dialogWaitContenuDossier = ProgressDialog.show(this, "", getString(R.string.PLEASWAIT), true);
        JSONObject jsonObject = new JSONObject();
        // If building the body fails, the error is only logged and the request is still sent.
        try {
            jsonObject.put("id", id_chauffaur);

        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestQueue requestQueue = CommunConfigAndFonction.buildRequestQueue(this);
        // Sends {"id": id_chauffaur} by POST and expects the profile fields plus a status in the
        // JSON reply.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest (
                Request.Method.POST,
                CommunConfigAndFonction.url + "affiche_profile_chauffeur",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ObjectMapper oMapper = new ObjectMapper();
                        try {
                            // Jackson maps the whole reply onto AccountVo. Any mapping failure, or
                            // a null status, throws into the catch below, which closes the dialog
                            // and shows the ERROR toast.
                            AccountVo accountVo = oMapper.readValue(response.toString(), AccountVo.class);
                            // The status check ignores case, so "OK" and "ok" also count as
                            // success.
                            if (accountVo.getStatus().equalsIgnoreCase("Ok")) {
                                dialogWaitContenuDossier.dismiss();
                                fetchDataToIhm(accountVo);

                            } else {
                                dialogWaitContenuDossier.dismiss();
                                Toast.makeText(AccountActivity.this,getString(R.string.ERROR), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            dialogWaitContenuDossier.dismiss();
                            Toast.makeText(AccountActivity.this,getString(R.string.ERROR), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures go to the shared error handler with the
                        // application context, then the dialog closes.
                        CommunConfigAndFonction.parseVolleyError(error,getApplicationContext());
                        dialogWaitContenuDossier.dismiss();
                    }
                });
        // Uses the app-wide timeout with Volley's default retry count and backoff multiplier. The
        // same policy is applied to every request in this class.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Builds the update payload from the current text of each field. The id comes from the intent,
     * not from the form.
     */
    public AccountVo createAccountVo(){
        AccountVo accountVo = new AccountVo();
     accountVo.setId(id_chauffaur);
     accountVo.setNom(editText_nom_update.getText().toString());
        accountVo.setPrenom(editText_prenom_update.getText().toString());
        accountVo.setV_annee(editText_v_annee_update.getText().toString());
        accountVo.setV_couleur(editText_v_couleur_update.getText().toString());
        accountVo.setV_marque(editText_marque_update.getText().toString());
        accountVo.setV_matricule(editText_v_matricule_update.getText().toString());
        accountVo.setV_model(editText_model_update.getText().toString());

        return accountVo ;
    }
    /**
     * Same image endpoint as getPhotoProfile, but it writes into the static
     * PageActivity.imageView. updateProfile calls it after a successful save so the header shows
     * the stored photo.
     */
    public void updatePhotoProfile(String id_chauffeur) {

        RequestQueue requestQueue = CommunConfigAndFonction.buildRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, CommunConfigAndFonction.url + "show_image_chauffeur"+ "?id=" + id_chauffeur,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // An empty body means no stored image. Both that case and a decode failure
                        // fall back to the avatar drawable.
                        if (!response.isEmpty()) {
                            try {
                                new CommunConfigAndFonction().setImageFromBase64(PageActivity.imageView, response);


                            } catch (Exception e) {
                                PageActivity.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar));

                            }


                        }
                        else {
                            PageActivity.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }

    public void getPhotoProfile() {

        RequestQueue requestQueue = CommunConfigAndFonction.buildRequestQueue(this);
        // Sends the driver id in the query string. The reply body is the Base64 image text, or
        // empty when there is none.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, CommunConfigAndFonction.url + "show_image_chauffeur"+ "?id=" + id_chauffaur,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (!response.isEmpty()) {
                            try {
                                new CommunConfigAndFonction().setImageFromBase64(image_profile, response);


                            } catch (Exception e) {
                                image_profile.setImageDrawable(getResources().getDrawable(R.drawable.avatar));

                            }


                        }
                        else {
                            image_profile.setImageDrawable(getResources().getDrawable(R.drawable.avatar));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                         // Unlike updatePhotoProfile, a network error here also resets the view to
                         // the avatar.
                         image_profile.setImageDrawable(getResources().getDrawable(R.drawable.avatar));
                    }
                });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }


    /**
     * Sends the edited profile. The photo is re-encoded only when a new one was picked, so the
     * "image" field is empty when the picture is unchanged.
     */
    public void updateProfile() {
        // Encoding is done before the dialog opens, and reads whatever the ImageView currently
        // shows.
        if(isUpdatePicture) image = convertImageToBase64(image_profile, this);
        dialogWaitContenuDossier = ProgressDialog.show(this, "", getString(R.string.PLEASWAIT), true);
        AccountVo accountVo = createAccountVo();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", accountVo.getId());
            jsonObject.put("nom", accountVo.getNom());
            jsonObject.put("prenom", accountVo.getPrenom());
            jsonObject.put("v_marque", accountVo.getV_marque());
            jsonObject.put("v_model", accountVo.getV_model());
            jsonObject.put("v_annee", accountVo.getV_annee());
            jsonObject.put("v_couleur", accountVo.getV_couleur());
            jsonObject.put("v_matricule", accountVo.getV_matricule());

            // Sent even when empty, which happens when no new picture was chosen or when the view
            // still shows the default avatar.
            jsonObject.put("image", image);


        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestQueue requestQueue = CommunConfigAndFonction.buildRequestQueue(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                CommunConfigAndFonction.url + "edit_profile_chauffeur",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ObjectMapper oMapper = new ObjectMapper();
                        try {
                            // Only the status is read from this reply. A mapping failure goes to
                            // the catch, which just closes the dialog.
                            ResponceVo responceVo = oMapper.readValue(response.toString(), ResponceVo.class);
                            if (responceVo.getStatus().equalsIgnoreCase("OK")) {
                                PageActivity.nom_prenom_user.setText(editText_nom_update.getText().toString() + " " + editText_prenom_update.getText().toString());
                                Utilisateur utilisateur = new Utilisateur();
                                // A non-numeric id_session throws here. The catch below then
                                // closes the dialog, and the local table is never touched because
                                // deleteAll comes later.
                                utilisateur.setId(Integer.parseInt(id_session));
                                utilisateur.setIdUser(id_chauffaur);
                                utilisateur.setNom(accountVo.getNom());
                                utilisateur.setPrenom(accountVo.getPrenom());
                                // The phone number is taken from the PageActivity header, since
                                // this form has no phone field.
                                utilisateur.setTel( PageActivity.tel_user.getText().toString());
                                utilisateur.setSexe(sexe);
                                // The stored row always gets an empty token.
                                utilisateur.setToken("");
                                // Deleting all rows before creating this one leaves the table
                                // holding only the current user.
                                utilisateurRepository.deleteAll();
                                utilisateurRepository.create(utilisateur);
                                PageActivity.nom_prenom_user.setText(utilisateur.getNom()+" "+utilisateur.getPrenom());
                                // Starts a separate GET to refresh the header photo. The dialog
                                // closes without waiting for it.
                                updatePhotoProfile(accountVo.getId());
                                dialogWaitContenuDossier.dismiss();

                            } else {
                                // A non-OK status keeps the form as it is and shows the
                                // Pas_creation_de_compte message.
                                Toast.makeText(AccountActivity.this, AccountActivity.this.getText(R.string.Pas_creation_de_compte), Toast.LENGTH_LONG).show();
                                dialogWaitContenuDossier.dismiss();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            dialogWaitContenuDossier.dismiss();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CommunConfigAndFonction.parseVolleyError(error, getApplicationContext());
                        dialogWaitContenuDossier.dismiss();

                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }


    @Override
    public void onClick(View v) {
        // Only these three view ids do anything. Any other view routed here is ignored.
        switch (v.getId()) {


            case R.id.image_back:

                // Leaves the screen through the superclass back handling, without saving.
                super.onBackPressed();
                break;

            case R.id.button_update_compte:
                updateProfile();

                break;

            case R.id.image_profile:

                openDialogFile();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled picker, or a result for another request code, leaves the current photo and
        // isUpdatePicture as they were.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
                // Shows the picked image right away. Its drawable is what convertImageToBase64
                // later compares with the avatar and encodes.
                image_profile.setImageURI(uri);

                isUpdatePicture = true ;

            }
        }
    }

    /**
     * Returns a Base64 PNG of what the view shows, or an empty string when it shows the avatar
     * drawable. For example, after picking a photo the drawable differs from the avatar, so bytes
     * are produced. If the view still shows the avatar, the result is "".
     */
    public String convertImageToBase64(ImageView image, Context context) {

        // Only encode when the picture differs from the default avatar
        if (!(image.getDrawable().getConstantState()).equals(context.getResources().getDrawable(R.drawable.avatar).getConstantState())) {

            // Uses the view's drawing cache, so the encoded bitmap is the picture as rendered at
            // the view's size, not the original file.
            image.buildDrawingCache();
            Bitmap bitmap = image.getDrawingCache();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
            byte[] imageBytes = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks into the output, and the string is sent in the
            // JSON exactly as produced.
            return Base64.encodeToString(imageBytes, Base64.DEFAULT);
        } else {


            return "";
        }
    }



    }
