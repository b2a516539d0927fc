/*
 * Signs a user in and sends them to a list screen chosen by their stored account type. On creation
 * it registers the notification channel and starts the item or alert list if a User row is already
 * stored. It also asks Firebase for a device token, which a callback keeps in a field so the login
 * can send it. The submit button posts email, password and that token as JSON. A successful reply
 * is written to Realm through the four model objects, and the stored user's type then picks the
 * next screen. The sign-up button offers a dialog that opens one of two sign-up pages in a
 * browser.
 */
package com.sysatia.itarrived;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sysatia.itarrived.model.AlertModel;
import com.sysatia.itarrived.model.Item;
import com.sysatia.itarrived.model.SettingModel;
import com.sysatia.itarrived.model.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "Login Activity";
    private View progressBar;
    private EditText login;
    private EditText password;
    private Button submitBtn;
    private Button signUpBtn;
    /**
     * Set in onCreate from the siteURL string resource with "/login" appended, and stays empty
     * until then.
     */
    private String loginURL = "";
    /**
     * Filled by the Firebase callback, which runs after the request completes. A login sent before
     * that callback, or after it fails, carries the empty default.
     */
    private String deviceToken = "";
    /**
     * Assigned in onCreate after checkToken has run, and used later by the toasts in the error
     * listener and in wipeData.
     */
    private Context context;
    /**
     * The same four model objects are reused for every login response, and each one parses its own
     * part of the JSON into Realm.
     */
    private Item item = new Item();
    private User user = new User();
    private AlertModel alert = new AlertModel();
    private SettingModel settingModel = new SettingModel();
    private String userSignUpURL = "https://www.notify-app.example/alert/signup";
    private String storeSignUpURL = "https://www.notify-app.example/alert/add-my-store";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.progressBar = findViewById(R.id.activity_bar);
        this.login = findViewById(R.id.login_field);
        this.password = findViewById(R.id.password_field);
        this.login.setText("");
        this.password.setText("");

        // The service posts to the "FCM" channel id, so on API 26 and later the channel has to be
        // registered before any push arrives.
        createNotificationChannel();

        // A stored User means an earlier login succeeded, so the matching list screen is started.
        // onCreate still finishes building this screen underneath it.
        checkToken();

        context = this;
        loginURL = getString(R.string.siteURL) + "/login" ;

        //SETTING UP FCM
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // On failure only a warning is logged, and deviceToken keeps its previous value.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                final String token = task.getResult().getToken();
                deviceToken = token;
                Log.d(TAG, "Device Token: " + token);
            }
        });

        this.submitBtn = findViewById(R.id.submit_btn);
        this.submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

        this.signUpBtn = findViewById(R.id.sign_up_btn);
        this.signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Customer maps to the positive button and Store to the negative one. Each button
                // opens its sign-up page through openBrowser.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("SignUp");
                builder.setMessage("What type of user are you?");
                builder.setPositiveButton("Customer", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openBrowser(v.getContext(), userSignUpURL);
                    }
                });
                builder.setNegativeButton("Store", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openBrowser(v.getContext(), storeSignUpURL);
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs whenever the screen returns to the foreground, for example after Back from a list
        // screen, so the form shows empty fields again.
        this.login.setText("");
        this.password.setText("");

    }

    public void submitEmail (){
        // The progress indicator is hidden again in the finally block of the success path and at
        // the top of the error listener.
        progressBar.setVisibility(View.VISIBLE);

        final JSONObject object = new JSONObject();

        try {
            object.put("email", this.login.getText().toString());
            object.put("password", this.password.getText().toString());
            object.put("device-system", "Android");
            // The token is empty here if the Firebase callback has not delivered one yet.
            object.put("device-token", this.deviceToken);

        } catch (JSONException e){
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, loginURL, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The models run in order: user, items, alerts, then settings. A
                        // JSONException in one skips the ones after it, while the rows already
                        // written stay in Realm.
                        try (Realm realm = Realm.getDefaultInstance()) {
                            Log.d(TAG, "onResponse: login response received");
                            user.processUser(response, realm);
                            item.processItems(response, realm);
                            alert.processAlerts(response, realm);
                            settingModel.processSettings(response, realm);
                        } catch (JSONException e) {
                            // Parsing errors are ignored; navigation below still runs
                        } finally {
                            // The finally block means the progress bar is hidden and routing is
                            // attempted whether or not parsing succeeded.
                            progressBar.setVisibility(View.GONE);

                            try (Realm realm = Realm.getDefaultInstance()) {
                                Log.d(TAG, "onResponse customer type: "+realm.where(User.class).findFirst().getType().equalsIgnoreCase("Customer"));

                                // The type is compared to "Customer" ignoring case, and any other
                                // value, such as "Store", routes to the alert list. If no User row
                                // exists, findFirst yields null and the exception is caught and
                                // printed, so the login screen stays.
                                if (realm.where(User.class).findFirst().getType().equalsIgnoreCase("Customer")) {
                                    Log.d(TAG, "onResponse: Customer");
                                    goToItems();
                                } else {
                                    Log.d(TAG, "onResponse: Store");
                                    goToAlerts();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        // The single | still evaluates both instanceof checks, and it gives the
                        // same result as ||.
                        if (error instanceof NoConnectionError | error instanceof NetworkError)
                        {
                            Log.d(TAG, "No network connection");
                            Toast.makeText(context,
                                    "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
                        }

                        else if (error instanceof AuthFailureError)
                        {
                            // Volley reports a 401 or 403 reply as AuthFailureError, so only those
                            // statuses show the credentials toast.
                            Log.d(TAG, "onErrorResponse: Wrong credentials");

                            Toast.makeText(context,
                                    "Wrong credentials", Toast.LENGTH_SHORT).show();
                        }

                        else
                            Log.d(TAG, "onErrorResponse: " + error.toString());

                    }
                });

        //Avoiding timeout
        int socketTimeout = 30000;//30 seconds
        // The first attempt waits 30 s. Volley's default policy then retries with a timeout grown
        // by the backoff multiplier before handing the error to the listener.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        //Add request to queue
        RequestQueue queue = Volley.newRequestQueue(this);
        // The queue serves this request alone, so its threads stop once it is done
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    private void goToItems () {
        Log.d(TAG, "goToItems");
        // This activity is not finished, so Back from the list returns here, where onResume clears
        // the fields.
        Intent intent = new Intent(this, ItemListActivity.class);
        startActivity(intent);
    }

    private void goToAlerts () {
        Log.d(TAG, "goToAlerts");
        Intent intent = new Intent(this, AlertListActivity.class);
        startActivity(intent);
    }

    private void checkToken () {
        // Get a Realm instance for this thread
        try (Realm realm = Realm.getDefaultInstance()) {
            // An empty User table means no login has been stored yet, so the login form stays.
            if (realm.where(User.class).findAll().isEmpty()){
                Log.d(TAG, "checkToken: Empty");
            }

            else {
                if (realm.where(User.class).findFirst().getType().equalsIgnoreCase("Customer"))
                {
                    goToItems();
                }

                else
                {
                    goToAlerts();
                }
            }

        }
    }

    /**
     * Shows a "Login Expired" toast, then deletes every object in the default Realm in one
     * transaction. It relies on context, so it has to run after onCreate has set it.
     */
    private void wipeData() {
        Log.d(TAG, "called wipeData");
        Toast.makeText(context, "Login Expired",
                Toast.LENGTH_SHORT).show();

        // Get a Realm instance for this thread
        try (Realm realm = Realm.getDefaultInstance()) {
            // Delete everything stored locally
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                  realm.deleteAll();
                }
            });
        }
    }

    private void openBrowser(Context context, String myURL){
        Uri uri = Uri.parse(myURL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // resolveActivity returns null when no installed app handles the URI, and in that case the
        // tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "FCMCustom";
            String description = "PushingNotifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Calling this on every launch is harmless because Android keeps an existing channel
            // with the same id and only updates its name and description.
            NotificationChannel channel = new NotificationChannel("FCM", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
