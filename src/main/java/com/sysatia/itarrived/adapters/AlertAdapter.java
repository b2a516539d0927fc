/*
 * Shows a live Realm list of alerts, each row with an image and a name, and lets the user send a
 * notification for one alert to the server. Tapping a row opens a details dialog. Its button opens
 * a confirmation dialog, and the Notify button there posts the stored user token and the alert ID
 * to the site's notify endpoint through Volley. The reply is handled only in the error listener,
 * which picks a success, expired-login or no-connection dialog. Each step receives the row's
 * AlertModel from the step before it, and the dialogs use the context of the tapped view.
 */
package com.sysatia.itarrived.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.sysatia.itarrived.R;
import com.sysatia.itarrived.model.AlertModel;
import com.sysatia.itarrived.model.User;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertAdapter extends RealmRecyclerViewAdapter<AlertModel, RecyclerView.ViewHolder> {

    private static final String TAG = "AlertAdapter";

    OrderedRealmCollection<AlertModel> alerts;
    Realm realm;

    public AlertAdapter(Realm realm, OrderedRealmCollection<AlertModel> alerts) {
        // Both flags are true, so the base adapter starts with automatic updates on and also
        // refreshes rows when an object in the collection changes; rows redraw as Realm data
        // changes without manual notify calls.
        super(alerts, true, true);

        this.alerts = alerts;
        this.realm = realm;
    }

    @NonNull
    @org.jetbrains.annotations.NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull @org.jetbrains.annotations.NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.containter_alert, parent, false);
        return new AlertAdapter.AlertClass(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getData is the collection the base adapter tracks, so the position indexes the live
        // results. The cast holds because onCreateViewHolder only creates AlertClass holders.
        final AlertModel alert = getData().get(position);
        ((AlertClass) holder).bind(alert);
    }

    public class AlertClass extends RecyclerView.ViewHolder {
        ImageView alertImage;
        TextView name;
        ConstraintLayout container;
        Button alertBtn;
        /**
         * Shared by every image load in this holder: results are cached on disk in all forms, and
         * the logo drawable shows while loading and when a load fails.
         */
        RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.logo)
                .error(R.drawable.logo);

        public AlertClass(View itemView) {
            super(itemView);
            alertImage = itemView.findViewById(R.id.alert_image);
            name = itemView.findViewById(R.id.alert_name);
            container = itemView.findViewById(R.id.container_item);
        }

        public void  bind(final AlertModel alert) {
            // An empty image string skips the Glide load and clears the image that this recycled
            // row showed before. The value must not be null, since isEmpty is called on it.
            if (!alert.getAlertImage().isEmpty()) {
                Glide.with(itemView.getContext()).load(alert.getAlertImage()).apply(requestOptions).into(alertImage);
            } else {
                Glide.with(itemView.getContext()).clear(alertImage);
            }
            name.setText(alert.getAlertName() );
            // Each bind sets a new listener, replacing the old one, so a recycled row opens the
            // dialog for the alert it now shows.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "Container was clicked");
                    moreInfoDialog(view.getContext(), alert);
                }
            });


        }


        /**
         * This function creates and shows the more info dialog
         * @param context passed from the click listener set in bind
         */
        private void moreInfoDialog(Context context, AlertModel alert) {
            Dialog moreInfoDialog = new Dialog(context);
            // The title bar is removed so the layout set next fills the dialog.
            // requestWindowFeature has to come before setContentView, because the window refuses
            // feature requests once content is added.
            moreInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            moreInfoDialog.setCancelable(true);
            moreInfoDialog.setContentView(R.layout.dialog_alert);
            TextView nameTextView = moreInfoDialog.findViewById(R.id.text_alert_name);
            TextView locationTextView = moreInfoDialog.findViewById(R.id.text_alert_location);
            nameTextView.setText(alert.getAlertName());
            locationTextView.setText(alert.getAlertLocation());
            // alertBtn is a holder field that is overwritten each time a dialog opens. The click
            // handler captures the alert parameter, so each dialog's button acts on its own alert.
            alertBtn = moreInfoDialog.findViewById(R.id.dialog_alert_btn);
            alertBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                 Log.d(TAG, "onClick: ALYARM!");
                 confirmationAlert(view, alert);
                }
            });

            moreInfoDialog.show();
        }

        /**
         * Asks before sending. Only Notify sends the request; Cancel just logs and lets the dialog
         * close.
         */
        private void confirmationAlert(View view, AlertModel alert) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("Send Notification");
            builder.setMessage("Click the button below to send out the notification to your customers.");
            builder.setPositiveButton("Notify", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log.d(TAG, "onClick: Notify");
                    sendPostRequestNotification(alert, view.getContext());
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log.d(TAG, "onClick: Cancel");
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            // The buttons are read after show because the dialog sets them up when it is shown;
            // before that, getButton can return null.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(view.getContext().getColor(R.color.redDialog));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(view.getContext().getColor(R.color.greenDialog));
        }

        /**
         * Builds and queues the notify POST. The token from the first stored User is copied into
         * the JSON body before the local Realm is closed, so the queued request does not depend on
         * an open Realm. Volley calls the listener on the main thread, where it shows dialogs with
         * the captured context.
         */
        private void sendPostRequestNotification(AlertModel alert, Context context) {
            Realm realm = Realm.getDefaultInstance();
            String URL = context.getString(R.string.siteURL) + "/notify";
            JSONObject jsonObject = new JSONObject();

            // A one-element array, so that the anonymous request subclass, running on a network
            // thread, can store the status code that the error listener reads later. A plain local
            // variable would have to be effectively final.
            int[] code = {0};

            try {
                jsonObject.put("token", realm.where(User.class).findFirst().getToken());
                jsonObject.put("alert_id", alert.getAlertID());
            } catch (JSONException e) { }
            realm.close();

            Log.d("sendUpdateStatus", "alert_id: " + alert.getAlertID());
            // The success listener is null, so a reply whose body parses as a JSON object reaches
            // neither listener and shows no dialog. Every outcome the user sees comes through the
            // error listener.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonObject, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A ParseError means a reply arrived but its body could not be parsed
                            // as a JSON object. This code treats that case as a sent notification.
                            if (error instanceof ParseError) {
                                Log.d("sendUpdateStatus", "Update was successful");

                                if (code[0] != 200) {
                                    successAlert(context, alert);
                                } else {
                                    successAlert(context, alert);
                                }

                            } else if (error instanceof AuthFailureError
                                    || (error.networkResponse != null && error.networkResponse.statusCode == 403)){
                                // Volley raises AuthFailureError for 401 and 403 replies. The
                                // extra 403 check catches an error of another type that carries
                                // that status. networkResponse is null for errors without a reply,
                                // such as timeouts, hence the null check.
                                authErrorAlert(context);
                            }else {
                                // Any other failure, including timeouts, no connection and other
                                // server status codes, is shown as a connection problem.
                                connectionErrorAlert(context);
                            }
                        }
                    }
            ) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Runs for replies that Volley hands to parsing, before any listener. Saving
                    // the status here is how the error listener learns the HTTP code.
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
         * @param alert
         */
        private void successAlert(Context context, AlertModel alert) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Success!");
            alertDialog.setMessage("You've successfully sent the notification to your customers.");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // The Ok listener is empty, so clicking it only dismisses the dialog. The other
            // information dialogs here behave the same way.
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
         * Shown for an auth failure or a 403 status. It only informs the user; nothing here signs
         * the user out or clears the stored token.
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
    }

}
