/*
 * Stores alerts from a server reply in Realm, one row per alert, keyed by alert id. processAlerts
 * reads the "alerts" array and writes every entry inside a single transaction on the given Realm.
 * A missing or null array is only logged, and nothing is written.
 */
package com.sysatia.itarrived.model;

import android.util.Log;

import androidx.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertModel extends RealmObject {

    /**
     * Primary key: insertOrUpdate replaces a stored alert that has the same id instead of adding a
     * duplicate.
     */
    @PrimaryKey
    private int alertID;

    private String alertName;
    private String alertLocation;
    private String alertImage;

    public int getAlertID() {
        return alertID;
    }

    public void setAlertID(int alertID) {
        this.alertID = alertID;
    }

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public String getAlertLocation() {
        return alertLocation;
    }

    public void setAlertLocation(String alertLocation) {
        this.alertLocation = alertLocation;
    }

    public String getAlertImage() {
        return alertImage;
    }

    public void setAlertImage(String alertImage) {
        this.alertImage = alertImage;
    }

    public void processAlerts(JSONObject jsonData, Realm realm) throws JSONException {
        if(jsonData.isNull("alerts")){
            Log.d("Alert", "array is empty");
        }else{
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm bgRealm) {
                    try {

                        JSONArray resultsArray = jsonData.getJSONArray("alerts");

                        // One unmanaged object is reused for every entry. insertOrUpdate copies
                        // its current values into Realm each time, so the reuse does not link the
                        // stored rows; a later entry with the same id overwrites an earlier one.
                        AlertModel alert = new AlertModel();

                        for (int i = 0; i < resultsArray.length(); i++) {

                            JSONObject resultObject = resultsArray.getJSONObject(i);

                            alert.setAlertID(resultObject.getInt("alert-id"));
                            alert.setAlertName(resultObject.getString("alert-name"));
                            alert.setAlertLocation(resultObject.getString("alert-location"));
                            alert.setAlertImage(resultObject.getString("alert-image"));

                            bgRealm.insertOrUpdate(alert);
                        }
                    } catch (JSONException jsonException) {
                        // The exception is caught inside the transaction, so entries inserted
                        // before a bad one are still committed and the entries after it are
                        // skipped.
                        Log.e("Alert Parser", "Error " + jsonException.toString());
                    }

                }
            });
        }

    }
}
