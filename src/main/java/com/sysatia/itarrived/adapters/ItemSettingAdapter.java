/*
 * Shows the stored settings as a list of rows, followed by one extra footer row, and lets the user
 * toggle each setting on the server. The adapter wraps a live Realm collection, so rows refresh
 * when the stored settings change. Each row's status button sends a POST to the site's subscribe
 * endpoint with the first stored user's token. When the reply carries status 200, the setting's
 * status is flipped in Realm and the icon is redrawn; auth or network failures open a dialog
 * instead. The footer opens the site's auto-login page in a browser, built from the same token.
 */
package com.sysatia.itarrived.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.sysatia.itarrived.model.SettingModel;
import com.sysatia.itarrived.model.User;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemSettingAdapter extends RealmRecyclerViewAdapter<SettingModel, RecyclerView.ViewHolder> {

    private static final String TAG = "SettingAdapter";
    /**
     * View type for the footer. onCreateViewHolder treats every other type as a setting row, so
     * the setting rows must not use 1 as their type.
     */
    private static final  int FOOTER_VIEW = 1;

    Realm realm;
    /**
     * Same collection that is handed to the parent; getItemViewType uses its size to find the
     * footer position.
     */
    OrderedRealmCollection <SettingModel> settings;

    public ItemSettingAdapter(Realm realm, @Nullable OrderedRealmCollection<SettingModel> data ){
        // The two flags ask the Realm adapter to refresh on changes to the collection and on
        // changes to objects already in it, so a toggled status redraws its row.
        super(data, true, true);
        this.settings = data;
        this.realm = realm;
    }

    @Override
    public int getItemCount(){
        // One more than the number of settings, to make room for the footer: with 3 settings this
        // returns 4, and position 3 is the footer.
        return super.getItemCount() + 1;
    }

    // The position after the last setting holds the footer
    @Override
    public int getItemViewType(int position) {
        // Positions 0 to size-1 are settings, so with 3 settings only position 3 returns
        // FOOTER_VIEW.
        if (position == settings.size()) {
            return FOOTER_VIEW;
        }
        return super.getItemViewType(position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == FOOTER_VIEW){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.containter_footer, parent, false);
            return new ItemSettingAdapter.FooterClass(v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.containter_setting, parent, false);
        return new ItemSettingAdapter.SettingClass(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try{
            // The holder type, chosen in onCreateViewHolder from the view type, decides how to
            // bind. A setting position maps straight to the collection index because the footer
            // always comes last.
            if (holder instanceof FooterClass) {
                ((FooterClass)holder).bind();
            } else {
                SettingModel setting = getData().get(position);
                ((SettingClass)holder).bind(setting);
            }
        }catch(Exception e){
            // A bind error is only printed, so the row keeps whatever it showed before.
            e.printStackTrace();
        }

    }

    public class SettingClass extends RecyclerView.ViewHolder {
        TextView name;
        TextView location;
        Button status;
        ConstraintLayout container;

        public SettingClass(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.setting_name);
            location = itemView.findViewById(R.id.setting_location);
            status = itemView.findViewById(R.id.setting_Btn);
            container = itemView.findViewById(R.id.container_setting);
        }

        public void bind (SettingModel setting){
            name.setText(setting.getSettingName());
            location.setText(setting.getSettingLocation());
            // Status 1 shows the green checked icon; any other value shows the red empty box.
            if(setting.getSettingStatus() == 1){
                status.setText("\uf14a");
                status.setTextColor(itemView.getContext().getColor(R.color.greenDialog));
            }else{
                status.setText("\uf0c8");
                status.setTextColor(itemView.getContext().getColor(R.color.redDialog));
            }

            // The listener captures this setting, so rebinding the holder replaces it with a
            // listener for the new setting.
            status.setOnClickListener(view->{
                sendPostRequestSubscribe(setting, view.getContext());
            });
        }

        private void sendPostRequestSubscribe(SettingModel setting, Context context) {
            // A separate Realm instance is opened only to read the token. It is closed once the
            // request body is built, and by then the values are already copied into the JSON.
            Realm realm = Realm.getDefaultInstance();
            String url = context.getString(R.string.siteURL) + "/subscribe";
            JSONObject jsonObject = new JSONObject();

            // A one-element array lets both the anonymous request class and the error lambda share
            // and change the status code. A value of 0 means no response was parsed.
            final int[] requestStatusCode = {0};

            try {
                User user = realm.where(User.class).findFirst();
                jsonObject.put("token", user.getToken());
                jsonObject.put("item_id", setting.getSettingID());
            } catch (JSONException ignored) { }
            realm.close();

            Log.d("sendUpdateStatus", "item_id: " + setting.getSettingID());

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,url, jsonObject,
                    null, error -> {
                        // a successful update arrives as a ParseError
                        if (error instanceof ParseError) {
                            Log.d("sendUpdateStatus", "Update was successful");
                            // Only a parsed 200 reply counts as success; other ParseError cases
                            // leave the status and the icon as they were.
                            if(requestStatusCode[0] == 200){
                                try(Realm transactionRealm = Realm.getDefaultInstance()) {
                                    transactionRealm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm bgRealm) {
                                            // XOR with 1 flips the flag, so 0 becomes 1 and 1
                                            // becomes 0. The write runs inside a transaction
                                            // because the setting is a managed Realm object.
                                            setting.setSettingStatus(setting.getSettingStatus() ^1);
                                        }
                                    });
                                } finally {
                                    // Redraws the button from the stored value, using the same
                                    // icons and colours as bind.
                                    if(setting.getSettingStatus() == 1){
                                        status.setText("\uf14a");
                                        status.setTextColor(itemView.getContext().getColor(R.color.greenDialog));
                                    }else{
                                        status.setText("\uf0c8");
                                        status.setTextColor(itemView.getContext().getColor(R.color.redDialog));
                                    } }
                            }

                        } else if(error instanceof AuthFailureError
                                || (error.networkResponse != null && error.networkResponse.statusCode == 403)){
                            // Auth failures and 403 replies ask the user to log in again; every
                            // other error is shown as a connection problem.
                            authErrorAlert(context);
                        } else {
                            connectionErrorAlert(context);
                        }
                    }){
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // keep the status code for the error listener, then parse as usual
                    requestStatusCode[0] = response.statusCode;

                    Log.d(TAG, "parseNetworkResponse status code: "+requestStatusCode[0]);

                    // parseNetworkResponse runs before either listener, so the stored code is
                    // already set when the error listener reads it.
                    return super.parseNetworkResponse(response);
                }
            };

            // Each attempt waits up to 30000 ms. Retry count and backoff use Volley's defaults. The
            // queue serves this request alone, so its threads stop once it is done.
            RequestQueue queue = Volley.newRequestQueue(context);
            queue.addRequestFinishedListener(request -> queue.stop());
            queue.add(
                    jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                            30000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    )
            );

        }

        private void connectionErrorAlert(Context context){
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
            dlgAlert.setTitle("No Internet");
            dlgAlert.setMessage("Please, check your internet connection");
            // The handler is empty, but the button still closes the dialog.
            dlgAlert.setPositiveButton("Ok", (dialog, which) -> {
                //dismiss the dialog
            });
            dlgAlert.create().show();
        }

        private void authErrorAlert(Context context){
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
            dlgAlert.setTitle("Expired login");
            dlgAlert.setMessage("Sorry, your credentials has expired. Please re-login");
            dlgAlert.setPositiveButton("Ok", (dialog, which) -> {
            });
            dlgAlert.create().show();
        }

    }

    public class FooterClass extends RecyclerView.ViewHolder {
        TextView footerTxt;
        View container;
        /**
         * Filled once in the constructor, so an existing footer holder does not see a later token
         * change.
         */
        String siteUrl = "";


        public FooterClass(@NonNull View itemView) {
            super(itemView);
            footerTxt = itemView.findViewById(R.id.footer_text);
            container = itemView.findViewById(R.id.container_footer);
            Realm realm = Realm.getDefaultInstance();
            try{
                // Reads the first stored user's token and appends it as the token query parameter
                // of the auto-login address.
                siteUrl= itemView.getContext().getString(R.string.siteURL)
                        +"/auto-login?token="+ realm.where(User.class).findFirst().getToken();
            }finally {
                // Closing in finally releases the Realm instance even if the lookup throws.
                if (realm != null) {
                    realm.close();
                }
            }

        }

        public void bind(){
            footerTxt.setText("Click here to add more stores.");
            container.setOnClickListener(view -> {
                openBrowser(view.getContext(), siteUrl);
            });
        }

        private void openBrowser(Context context, String siteUrl){
            Uri webpage = Uri.parse(siteUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            // Starts an activity only when some app can handle the view intent; otherwise the tap
            // does nothing.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }
}
