/*
 * Fetches the driver's course history from mes_courses_chauffeurs, using the "id_chauffaur" intent
 * extra, and shows it in a ListView. onCreate reads the id, initIhm creates the adapter around the
 * list field, and getMesCourse posts {"id": ...} behind a progress dialog. The response handler
 * refills that same list in place, attaches the adapter again and reveals the empty-state text
 * when no course came back.
 */
package com.dz.vitvit.chauffeur;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dz.vitvit.chauffeur.Commune.CommunConfigAndFonction;
import com.dz.vitvit.chauffeur.adapter.ListCourseAdapter;
import com.dz.vitvit.chauffeur.vo.CourseVo;
import com.dz.vitvit.chauffeur.vo.MesCoursesVo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CoursesActivity extends AppCompatActivity implements View.OnClickListener {
    private String id_chauffaur = "";
    /**
     * The adapter is handed this same instance, so each response clears and refills it instead of
     * replacing it.
     */
    private List<CourseVo>  list = new ArrayList<>();
    private ListCourseAdapter listCourseAdapter = null;
    private ListView list_course = null;
    private ProgressDialog dialogWaitContenuDossier = null;
    private TextView text_no_items = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courses);
        getSupportActionBar().hide();
        // getStringExtra returns null when the extra is absent; org.json's put then removes the
        // key, so the request is sent without an "id".
        id_chauffaur = getIntent().getStringExtra("id_chauffaur");
        initIhm();
        getMesCourse();
    }

    private void initIhm(){
        // The adapter is created here, but it is not attached to the ListView until the first
        // successful or non-OK response arrives.
        listCourseAdapter = new ListCourseAdapter(this, list);
        list_course = findViewById(R.id.list_course);
        text_no_items = findViewById(R.id.text_no_items);
    }

    public void getMesCourse() {

        // Non-cancelable progress dialog; each callback path below dismisses it.
        dialogWaitContenuDossier = ProgressDialog.show(this, "", getString(R.string.PLEASWAIT), true);
        JSONObject postparams = new JSONObject();
        try {
            postparams.put("id", id_chauffaur);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestQueue requestQueue = CommunConfigAndFonction.buildRequestQueue(CoursesActivity.this);
        JsonObjectRequest jsonObjReq2 = new JsonObjectRequest(Request.Method.POST,
                CommunConfigAndFonction.url+"mes_courses_chauffeurs", postparams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            MesCoursesVo mesCoursesVo = mapper.readValue(response.toString(), MesCoursesVo.class);
                            // The status is compared to "OK" ignoring case; a null status throws
                            // and is handled by the catch.
                            if(mesCoursesVo.getStatus().equalsIgnoreCase("OK")){
                                list.clear();
                                // A null course list makes addAll throw; the catch then
                                // shows the error and the placeholder.
                                list.addAll(mesCoursesVo.getMes_courses());
                                // The adapter is attached again after every refill so the ListView
                                // shows the new contents.
                                listCourseAdapter.setList(list);
                                list_course.setAdapter(listCourseAdapter);
                                // The placeholder is only ever made visible in this class, never
                                // hidden again, so once shown it stays for the life of the screen.
                                if(list.isEmpty()){
                                    text_no_items.setVisibility(View.VISIBLE);
                                }
                                dialogWaitContenuDossier.dismiss();
                            } else {
                                // Non-OK status: a toast is shown and the list is emptied, and the
                                // placeholder keeps its current visibility.
                                Toast.makeText(CoursesActivity.this,  getText(R.string.Pas_creation_de_compte), Toast.LENGTH_LONG).show();
                                list.clear();
                                listCourseAdapter.setList(list);
                                list_course.setAdapter(listCourseAdapter);
                                dialogWaitContenuDossier.dismiss();
                            }
                        } catch (Exception e) {
                            // Parse failures log the error, show the generic ERROR toast and
                            // reveal the placeholder, but leave the previous list contents in
                            // place.
                            e.printStackTrace();
                            dialogWaitContenuDossier.dismiss();
                            Toast.makeText(CoursesActivity.this, getText(R.string.ERROR), Toast.LENGTH_LONG).show();
                            text_no_items.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures go to parseVolleyError. The list and the placeholder
                        // are left untouched.
                        CommunConfigAndFonction.parseVolleyError(error, getApplicationContext());
                        dialogWaitContenuDossier.dismiss();
                    }
                });
        jsonObjReq2.setRetryPolicy(new DefaultRetryPolicy(CommunConfigAndFonction.time_out, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjReq2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Uses the default back behaviour, which finishes this screen and returns to the one
            // that opened it.
            case R.id.image_back:
                super.onBackPressed();
                break;
        }
    }
}
