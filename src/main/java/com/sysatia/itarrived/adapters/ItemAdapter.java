/*
 * Shows a live Realm list of arrived items, each row giving the item name, location and a
 * formatted arrival time. Tapping a row opens a details dialog with two buttons. The map button
 * hands the item's map URI to a maps app. The subscription button's label and color follow the
 * item's subscription flag. For a subscribed item, the button leads to a confirmation and then an
 * unsubscribe POST carrying the stored token and the item ID; on a 200 reply the flag is cleared
 * in Realm and the button switches to Get Alerts. For any other flag value it only shows a dialog
 * that points to the website.
 */
package com.sysatia.itarrived.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sysatia.itarrived.R;
import com.sysatia.itarrived.model.Item;
import com.sysatia.itarrived.model.User;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemAdapter extends RealmRecyclerViewAdapter<Item, RecyclerView.ViewHolder> {

    private static final String TAG = "ItemAdapter";

    OrderedRealmCollection<Item> items;
    Realm realm;

    public ItemAdapter(Realm realm, OrderedRealmCollection<Item> items) {
        // Both flags are true, so the base adapter listens to the collection and redraws rows on
        // inserts, removals and changes to an item, such as the subscription flag written after an
        // unsubscribe.
        super(items, true, true);

        this.items = items;
        this.realm = realm;
    }

    // Inflates the row layout into an ItemClass holder
    @NonNull
    @org.jetbrains.annotations.NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull @org.jetbrains.annotations.NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.containter_item, parent, false);
        return new ItemAdapter.ItemClass(view);
    }

    // Binds the item at this position of the list to its holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getData is the live collection the base adapter tracks. The cast holds because
        // onCreateViewHolder only creates ItemClass holders.
        final Item item = getData().get(position);
        ((ItemClass) holder).bind(item);
    }

    // One item row and the views it holds
    public class ItemClass extends RecyclerView.ViewHolder {
        TextView name;
        TextView location;
        TextView time;
        /**
         * These two buttons are set each time a details dialog opens, so they point at the buttons
         * of this row's latest dialog. The unsubscribe reply updates whichever button
         * itemSubscriptionBtn points to when the reply arrives.
         */
        Button itemMapBtn;
        Button itemSubscriptionBtn;
        ConstraintLayout container;

        public ItemClass(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.item_name);
            location = itemView.findViewById(R.id.item_location);
            time = itemView.findViewById(R.id.item_time);
            container = itemView.findViewById(R.id.container_item);
        }

        /**
         * Sets the texts of one item row's views
         * @param item
         */
        public void bind(final Item item) {
            // " Arrived" is appended to the stored name, so an item named "Parcel" shows as
            // "Parcel Arrived".
            name.setText(item.getItemName() + " Arrived");
            location.setText(item.getItemLocation() );

            // Use the device's current time zone
            TimeZone tz = Calendar.getInstance().getTimeZone();
            Log.d("Time zone: ", tz.getDisplayName() );

            // The quoted " on " is literal text. For example, a time of 3600 seconds becomes
            // 3,600,000 ms, which in UTC with an English locale prints as 1:00AM on 01/01. Hours
            // are not zero-padded, while day and month are.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mma' on 'dd/MM");
            sdf.setTimeZone(tz);
            // getItemTime, a long, is treated as seconds and scaled to milliseconds.
            String itemTimeString = sdf.format(new Date(item.getItemTime() * 1000));
            Log.d("Time: ", itemTimeString);


            time.setText(itemTimeString);
            // Each bind sets a new listener, so a recycled row opens the dialog for the item it
            // now shows.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "Container was clicked");
                    moreInfoDialog(view.getContext(), item);
                }
            });
        }

        /**
         * This function creates and shows the more info dialog
         * @param context passed from the click listener set in bind
         */
        private void moreInfoDialog(Context context, Item item) {
            Dialog moreInfoDialog = new Dialog(context);
            moreInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            moreInfoDialog.setCancelable(true);
            moreInfoDialog.setContentView(R.layout.dialog_popup);
            TextView nameTextView = moreInfoDialog.findViewById(R.id.text_item_name);
            TextView locationTextView = moreInfoDialog.findViewById(R.id.text_item_location);
            itemMapBtn = moreInfoDialog.findViewById(R.id.dialog_show_map_btn);
            itemSubscriptionBtn = moreInfoDialog.findViewById(R.id.dialog_subscription_btn);
            nameTextView.setText(item.getItemName());
            locationTextView.setText(item.getItemLocation());
            // A flag value of 1 means subscribed and gives a red Stop Alerts button. Any other
            // value, including 0, gives a green Get Alerts button. The tint comes from color
            // resources loaded as ColorStateLists.
            if (item.getItemSubscription() == 1) {
                itemSubscriptionBtn.setText("Stop Alerts");
                itemSubscriptionBtn.setBackgroundTintList(context.getColorStateList(R.color.redDialog));
            } else {
                itemSubscriptionBtn.setText("Get Alerts");
                itemSubscriptionBtn.setBackgroundTintList(context.getColorStateList(R.color.greenDialog));
            }


            itemMapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri gmmIntentUri = Uri.parse(item.getItemMap());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // The intent is pinned to the Google Maps app package. If that app is not
                    // installed, the tap does nothing. The URI is taken from getItemMap as stored.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    // startActivity throws ActivityNotFoundException when no activity handles the
                    // intent, so the intent is resolved first.
                    if (mapIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                        view.getContext().startActivity(mapIntent);
                    }

                }
            });

            itemSubscriptionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is read at tap time, not when the dialog was built. After a
                    // successful unsubscribe, the same dialog's button therefore takes the
                    // subscribe path.
                    if (item.getItemSubscription() == 1) {
                        unsubscribeHandle(view.getContext(), item);
                    } else {
                        subscribeHandle(view.getContext(), item);
                    }
                }
            });

            moreInfoDialog.show();
        }

        /**
         * Sends the unsubscribe request for the item to the server
         */


        private void sendPostRequestUnsubscribe(Item item, Context context) {
            // A Realm is opened only to copy the first User's token into the body. It is closed
            // before the request is queued, so the request does not depend on it.
            Realm realm = Realm.getDefaultInstance();
            String URL = context.getString(R.string.siteURL) + "/unsubscribe";
            JSONObject jsonObject = new JSONObject();

            // A one-element array, so that the anonymous request subclass can write the status
            // code from the network thread and the error listener can read it later. A plain local
            // variable would have to be effectively final.
            int[] code = {0};

            try {
                jsonObject.put("token", realm.where(User.class).findFirst().getToken());
                jsonObject.put("item_id", item.getItemID());
            } catch (JSONException e) { }
            realm.close();

            Log.d("sendUpdateStatus", "item_id: " + item.getItemID());
            // The success listener is null, so a reply whose body parses as a JSON object reaches
            // neither listener: the item stays subscribed locally and no dialog appears. Every
            // visible outcome goes through the error listener.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonObject, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A ParseError means a reply arrived but its body was not a JSON
                            // object. This code treats that case as a finished unsubscribe.
                            if (error instanceof ParseError) {
                                Log.d("sendUpdateStatus", "Update was successful");

                                // Only a 200 status changes local state. Any other status that
                                // still led to a ParseError shows the success dialog while leaving
                                // the button and the Realm flag unchanged.
                                if (code[0] != 200) {
                                    successAlert(context, item);
                                } else {
                                    // The button is changed before the Realm write, so the open
                                    // dialog shows Get Alerts in green even if the write below
                                    // throws.
                                    itemSubscriptionBtn.setText("Get Alerts");
                                    itemSubscriptionBtn.setBackgroundTintList(context.getColorStateList(R.color.greenDialog));
                                    // The managed item can only be changed inside a transaction.
                                    // try-with-resources closes this Realm instance afterwards.
                                    // Any exception is caught and dropped, so the success dialog
                                    // still follows.
                                    try (Realm transactionRealm = Realm.getDefaultInstance()) {
                                        transactionRealm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm transactionRealm) {
                                                // Clearing the flag to 0 makes the next tap on the
                                                // button go to subscribeHandle, and it sets the
                                                // label that future dialogs for this item will show.
                                                item.setItemSubscription(0);
                                            }
                                        });
                                    } catch (Exception e) {
                                    }
                                    successAlert(context, item);
                                }

                            } else if (error instanceof AuthFailureError
                                    || (error.networkResponse != null && error.networkResponse.statusCode == 403)){
                                // Volley raises AuthFailureError for 401 and 403 replies. The 403
                                // check also covers other error types carrying that status.
                                // networkResponse is null when no reply arrived, hence the null
                                // check.
                                authErrorAlert(context);
                            }else {
                                // Timeouts, a missing connection and any other server status all
                                // end up here as a connection problem.
                                connectionErrorAlert(context);
                            }
                        }
                    }
            ) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Runs for replies that Volley hands to parsing, before any listener. The
                    // stored status decides whether the error listener clears the flag.
                    code[0] = response.statusCode;
                    Log.d(TAG, "parseNetworkResponse status code: " + code[0]);
                    return super.parseNetworkResponse(response);
                }
            };
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            // The queue serves this request alone, so its threads stop once it is done
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            // Sets 30 seconds per attempt instead of the default timeout, and keeps Volley's
            // default retry count and backoff multiplier.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);
        }




        /**
         * Function to show an Alert
         * @param context
         * @param item
         */
        private void successAlert(Context context, Item item) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Success!");
            // The text speaks of stopped alerts because this dialog follows only the unsubscribe
            // request. The item's name and location are inserted into it.
            alertDialog.setMessage("You stopped alerts for " + item.getItemName() + " at " + item.getItemLocation());
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.create().show();
        }

        /**
         *
         * Function to display an Alert for when there is no connection
         * @param context
         */
        private void connectionErrorAlert(Context context) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("No Internet");
            alertDialog.setMessage("Please, check your internet connection");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.create().show();
        }

        /**
         * Shown for an auth failure or a 403 status. It only informs the user; the stored token
         * and the item's flag are left as they were.
         */
        private void authErrorAlert(Context context) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Expired login");
            alertDialog.setMessage("Sorry, your credentials has expired. Please re-login");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.create().show();
        }

        /**
         * Function to handle unsubscribing from the specific alert
         * @param context
         * @param item
         */
        private void unsubscribeHandle(Context context, Item item) {
            // Confirmation step: only Yes sends the unsubscribe request, and No closes the dialog
            // with no change.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Stop alert");
            alertDialog.setMessage("Are you sure you want to stop future notifications for " + item.getItemName() + " at " + item.getItemLocation());
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendPostRequestUnsubscribe(item, context);
                }
            });
            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.create().show();
        }

        /**
         * Function to handle subscribing to the specific alert
         * @param context
         * @param item
         */
        private void subscribeHandle(Context context, Item item) {
            // Subscribing does not happen in the app. This dialog only directs the user to the
            // website profile page and sends no request.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Receive Alert");
            alertDialog.setMessage("Please visit your profile page on ITArrived.org to get " + item.getItemName() + " alerts");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.create().show();
        }
    }

}
