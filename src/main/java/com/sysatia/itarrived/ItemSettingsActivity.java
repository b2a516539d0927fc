package com.sysatia.itarrived;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sysatia.itarrived.adapters.ItemSettingAdapter;
import com.sysatia.itarrived.model.SettingModel;
import com.sysatia.itarrived.model.User;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemSettingsActivity extends AppCompatActivity {

    RealmResults<SettingModel> results;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    Realm realm = Realm.getDefaultInstance();
    private static final String TAG = "Settings";

    private View progressBar;
    Button backBtn, refreshBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_settings);

        //Sorting the settings by location, descending
        results = realm.where(SettingModel.class).findAll().sort("settingLocation", Sort.DESCENDING);

        recyclerView = findViewById(R.id.setting_list);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new ItemSettingAdapter(realm,results);
        recyclerView.setAdapter(adapter);

        progressBar = findViewById(R.id.activity_bar);

        // BACK BUTTON
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        // REFRESH BUTTON
        refreshBtn = findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendPostRequestRefreshSettings(v.getContext());

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }


    // Fetches the current settings from the backend and stores them in realm
    private void sendPostRequestRefreshSettings(Context c) {
        String url;

        // Hidden again in both the success finally block and the error listener, so every outcome
        // clears it.
        progressBar.setVisibility(View.VISIBLE);

        Realm realm = Realm.getDefaultInstance();
        // Endpoint is the siteURL string resource followed by "/refresh-settings".
        url = c.getString(R.string.siteURL) + "/refresh-settings";

        JSONObject jsonObject = new JSONObject();
        // A one-element array lets the anonymous request subclass record the status code, because
        // Java lambdas and inner classes may only capture effectively final locals.
        final int[] status = {0};
        try {
            // The token comes from the first stored User row.
            jsonObject.put("token", realm.where(User.class).findFirst().getToken());
        } catch (JSONException e) {
            // The request is sent without the token
        }
        realm.close();

        Log.d("sendUpdateStatus", "refresh-settings requested");

        // needs to be a JSON object request because we need it to return the json for the subscriptions
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Uses its own Realm instance for the write, closed by try-with-resources.
                        // Volley delivers this callback on the main thread.
                        try (Realm realm = Realm.getDefaultInstance()) {

                            // Processing the JSON object of the settings into realm
                            new SettingModel().processSettings(response, realm);

                        } catch (JSONException e) {
                            // A malformed settings response is ignored
                        } finally {
                            // dismiss signal spinner
                            progressBar.setVisibility(View.GONE);

                        }
                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // dismiss signal spinner
                        progressBar.setVisibility(View.GONE);

                        // Volley reports a ParseError when the body is not valid JSON, for example
                        // an empty body on a 200. This branch treats it as a completed update.
                        if (error instanceof ParseError) {
                            // if there is an error on the client side while parsing the response
                            Log.d("sendUpdateStatus", "Update was successful");
                            if (status[0] == 200 || status[0] == 201) {
                                // Nothing is done with the status code yet
                            }

                        }
                        else if (error instanceof AuthFailureError || (error.networkResponse != null && error.networkResponse.statusCode == 403)) {
                            // The error is either 401 or 403
                            authErrorAlert(c);

                        }
                        else {
                            // Any other error is reported as a connection problem

                            connectionErrorAlert(c);
                        }
                    }
                }) {

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // Get status code from here
                status[0] = response.statusCode;
                Log.d(TAG, "parseNetworkResponse status code: " + status[0]);

                // The status is stored before super parses the body, so it is still available to
                // the error listener when JSON parsing fails.
                return super.parseNetworkResponse(response);
            }

        };

        // Volley.newRequestQueue creates and starts a new queue, with its own threads, on every
        // refresh; it is stopped once its request is done.
        RequestQueue requestQueue = Volley.newRequestQueue(c);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        int socketTimeout = 30000;
        // The first attempt waits 30000 ms. With the default single retry and backoff multiplier
        // of 1, the retry waits 60000 ms, so a silent server is abandoned after about 90 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsonObjectRequest.setRetryPolicy(policy);
        requestQueue.add(jsonObjectRequest);


    }

    private void connectionErrorAlert(Context c) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(c);
        dialog.setTitle("No Internet");
        dialog.setMessage("Please, check your internet connection");

        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // We don't need to do anything here
            }
        });

        dialog.create().show();
    }

    private void authErrorAlert(Context c) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(c);
        dialog.setTitle("Expired login");
        dialog.setMessage("Sorry, your credentials has expired. Please re-login");

        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // We don't need to do anything here
            }
        });

        dialog.create().show();
    }

}
