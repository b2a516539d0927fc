package com.sysatia.itarrived;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sysatia.itarrived.adapters.AlertAdapter;
import com.sysatia.itarrived.model.AlertModel;
import com.sysatia.itarrived.model.User;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Shows the stored alerts as a grid. The footer is shown only when the first stored user is a
 * store with a subscription.
 */
public class AlertListActivity extends AppCompatActivity {

    RealmResults<AlertModel> results;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Opened when the activity is constructed and closed when it is destroyed. The queries, the
     * adapter and setUpFakeData all share this instance.
     */
    Realm realm = Realm.getDefaultInstance();
    private Button logoutBtn, notificationsBtn, settingsBtn;
    private View footer;
    private SearchView alertSearch;

    private String TAG = "AlertList Activity";
    /**
     * The number of grid columns. It defaults to 2 and is raised to 3 on wide screens.
     */
    private int columnCount = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_list);

        Configuration configuration = getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp; //The current width of the available screen space, in dp units, corresponding to screen width resource qualifier.
        int smallestScreenWidthDp = configuration.smallestScreenWidthDp;

        Log.d(TAG, "Screen Width DP: " + screenWidthDp);
        Log.d(TAG, "smallest Screen Width DP: " + smallestScreenWidthDp);

        //Adjust the number of columns of alerts in the list
        if (screenWidthDp > 500) {
            // For example, a screenWidthDp of 600 gives 3 columns, while exactly 500 keeps 2.
            columnCount = 3;
        }

        // No sort is applied, so alerts appear in Realm's stored order.
        results = realm.where(AlertModel.class).findAll();

        recyclerView = findViewById(R.id.alert_list);
        recyclerView.setHasFixedSize(true);

        // use a grid layout manager
        layoutManager = new GridLayoutManager(this,columnCount);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new AlertAdapter(realm,results);
        recyclerView.setAdapter(adapter);

        // LOG OUT BUTTON
        logoutBtn = findViewById(R.id.logout_btn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask the user to confirm the logout
                final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("Logout"); // Set the title
                builder.setMessage("You are about to logout.");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the user wants to be redirected to main page, do it
                        logout();
                    }
                });
                // Every dialog button dismisses the dialog itself, so Cancel only needs to log.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If the user cancels the request close the pop
                        Log.d(TAG, "onClick: Cancel");
                    }
                });
                builder.create().show();            }
        });


        // NOTIFICATIONS BUTTON, this button should redirect to itemsListActivity (notifications page)
        notificationsBtn = findViewById(R.id.notifications_btn);
        notificationsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here we redirect to the item list (notifications) page

                Intent intent = new Intent(v.getContext(), ItemListActivity.class);
                // With CLEAR_TOP, if ItemListActivity is already on the back stack, the activities
                // above it are finished instead of another copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Settings button
        settingsBtn = findViewById(R.id.alerts_settings);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the notification settings page
                Intent intent = new Intent(v.getContext(), ItemSettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Getting the user type from realm in order to check if the user is Store or not
        User user = realm
                .where(User.class)
                .findFirst();

        // If the logged in user is a store and is subscribed we'll display the footer
        if (user.getType().equalsIgnoreCase("Store") && user.getSubscribed() == 1)
        {
            // Reached only when the first stored User has type "Store" (any case) and subscribed
            // equal to 1. Otherwise the footer keeps its layout visibility.
            footer = findViewById(R.id.footer);
            footer.setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Wipes all local data, then opens the login page. The finally block makes sure navigation
     * happens even if the delete throws. The exception still propagates after the activity is
     * started.
     */
    private void logout()
    {
        try(Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // deleteAll removes every object of every class in the default realm,
                    // including the User row, so the next login starts from empty storage.
                    realm.deleteAll();
                }
            });
        } finally {
            // Once user clicks OK we take them to the login page (has to the parent activity)
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Writes seven AlertModel rows with IDs 1 to 7. One object can be reused because
     * insertOrUpdate writes its field values as they are at each call, and the object itself stays
     * unmanaged.
     */
    private void setUpFakeData(){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AlertModel alert = new AlertModel();

                alert.setAlertID(1);
                alert.setAlertName("Bleach");
                alert.setAlertLocation("Target, Orem");
                alert.setAlertImage("https://images.example/products/bleach.jpg");
                realm.insertOrUpdate(alert);

                alert.setAlertID(2);
                alert.setAlertName("Canned Chicken");
                alert.setAlertLocation("Target, Orem");
                alert.setAlertImage("https://images.example/products/canned_chicken.png");
                realm.insertOrUpdate(alert);

                alert.setAlertID(3);
                alert.setAlertName("Canned Tuna");
                alert.setAlertLocation("Target, Orem");
                alert.setAlertImage("https://images.example/products/canned_tuna.jpg");
                realm.insertOrUpdate(alert);

                alert.setAlertID(4);
                alert.setAlertName("Disinfectant Spray");
                alert.setAlertLocation("Target, Orem");
                alert.setAlertImage("https://images.example/products/disinfectant_spray.png");
                realm.insertOrUpdate(alert);

                alert.setAlertID(5);
                alert.setAlertName("Disinfectant Wipes");
                alert.setAlertLocation("Target, Orem");
                alert.setAlertImage("https://images.example/products/disinfectant_wipes.png");
                realm.insertOrUpdate(alert);

                alert.setAlertID(6);
                alert.setAlertName("Dry Beans");
                alert.setAlertLocation("Target, Orem");
                alert.setAlertImage("https://images.example/products/dry_beans.jpg");
                realm.insertOrUpdate(alert);

                alert.setAlertID(7);
                alert.setAlertName("Flour");
                alert.setAlertLocation("Target, Orem");
                alert.setAlertImage("https://images.example/products/flour.jpg");
                realm.insertOrUpdate(alert);

            }
        });
    }

}
