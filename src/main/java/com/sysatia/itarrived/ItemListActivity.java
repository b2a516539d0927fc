package com.sysatia.itarrived;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sysatia.itarrived.adapters.ItemAdapter;
import com.sysatia.itarrived.model.Item;
import com.sysatia.itarrived.model.User;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Newest-first list of notification items, searchable by name or location. The alerts button is
 * added for store users.
 */
public class ItemListActivity extends AppCompatActivity {

    RealmResults<Item> results;
    private RecyclerView recyclerView;
    private Button logoutBtn, settingsBtn, alertsBtn;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Opened when the activity is constructed and closed when it is destroyed. It is shared by the
     * initial query, every search query and each adapter.
     */
    Realm realm = Realm.getDefaultInstance();
    private SearchView itemSearch;
    private View footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);

        //Sorting the items so they always show the latest first
        results = realm.where(Item.class).findAll().sort("itemTime", Sort.DESCENDING);

        // Checked only once at creation, so items that arrive later do not bring this dialog back.
        if (results.isEmpty()) {
            showEmptyListAlert(this);
        }

        recyclerView = findViewById(R.id.item_list);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new ItemAdapter(realm, results);
        recyclerView.setAdapter(adapter);


        logoutBtn = findViewById(R.id.logout_btn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask the user to confirm the logout
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                alertDialog.setTitle("Logout"); // Set the title
                alertDialog.setMessage("You are about to logout.");

                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the user wants to be redirected to main page, do it
                        logout();
                    }
                });
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If the user cancels the request close the pop
                        Log.d("Cancel", "onClick: Cancel");
                    }
                });
                alertDialog.create().show();
            }
        });


        itemSearch = findViewById(R.id.item_search);

        itemSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                Log.d("Search", "onQueryTextSubmit: " + newText);

                // if the search term is not empty we perform a search that matches the products and locations (like snippet)
                // if it's empty then we return all the results
                if (!newText.isEmpty()) {
                    // The group keeps the OR limited to the two fields. For example, "tar" matches
                    // a name like "Guitar" or the location "Target, Orem", in any case.
                    results = realm
                            .where(Item.class)
                            .beginGroup()
                            .contains("itemName", newText, Case.INSENSITIVE)
                            .or()
                            .contains("itemLocation", newText, Case.INSENSITIVE)
                            .endGroup()
                            .findAll().sort("itemTime", Sort.DESCENDING);

                    // specify an adapter for search
                    adapter = new ItemAdapter(realm, results);
                    // Each query builds and attaches a fresh adapter, so the list redraws from the
                    // top for every search.
                    recyclerView.setAdapter(adapter);
                } else {
                    results = realm.where(Item.class).findAll().sort("itemTime", Sort.DESCENDING);

                    // specify an adapter for the results
                    adapter = new ItemAdapter(realm, results);
                    recyclerView.setAdapter(adapter);
                }

                // Returning false lets SearchView perform its default submit action as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs on every keystroke, so the Realm query repeats once per character typed.
                // Submitting runs the same query again.
                Log.d("Search", "onQueryTextChange: " + newText);

                // If the search term is no empty we perform a search that matches the products and locations (like snippet)
                // if it's empty then we return all the results
                if (!newText.isEmpty()) {
                    results = realm
                            .where(Item.class)
                            .beginGroup()
                            .contains("itemName", newText, Case.INSENSITIVE)
                            .or()
                            .contains("itemLocation", newText, Case.INSENSITIVE)
                            .endGroup()
                            .findAll().sort("itemTime", Sort.DESCENDING);

                    // specify an adapter for search
                    adapter = new ItemAdapter(realm, results);
                    recyclerView.setAdapter(adapter);
                } else {
                    results = realm.where(Item.class).findAll().sort("itemTime", Sort.DESCENDING);

                    // specify an adapter for the results
                    adapter = new ItemAdapter(realm, results);
                    recyclerView.setAdapter(adapter);
                }

                // Returning false leaves SearchView's default handling in place for text changes.
                return false;
            }
        });

        // Getting the user type from realm in order to check if the user is Store or not
        User user = realm
                .where(User.class)
                .findFirst();

        // If the logged in user is a store we'll display the alerts Button. If user is not a store we'll hide alerts button
        if (user.getType().equalsIgnoreCase("Store")) {
            // Only users whose type is "Store" (any case) get the alerts button made visible and
            // wired. Other users keep the layout's visibility and get no click handler.
            alertsBtn = findViewById(R.id.alerts_btn);
            alertsBtn.setVisibility(View.VISIBLE);
            alertsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here we redirect to the alerts list page

                    Intent intent = new Intent(v.getContext(), AlertListActivity.class);
                    // Alerts and item list open each other with CLEAR_TOP, so switching between
                    // them finishes the page above instead of piling up copies.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        // Notification settings button
        settingsBtn = findViewById(R.id.notification_settings);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the notification settings page
                Intent intent = new Intent(v.getContext(), ItemSettingsActivity.class);
                // ItemSettingsActivity's back button calls finish, which returns here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Same logout as the alerts page: delete every Realm object, then go to MainActivity with
     * CLEAR_TOP.
     */
    private void logout() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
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

    private void showEmptyListAlert(Context c) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(c);
        dialog.setTitle("Ooops!");
        dialog.setMessage("It looks like you don't have any notifications yet. You'll start seeing them on this page as the stores send them out.");

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // We don't need to do anything here
            }
        });

        dialog.create().show();
    }

}
