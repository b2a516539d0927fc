/*
 * Holds one store setting per id, with a name, a location and an int status that the settings list
 * shows as on when it equals 1 and toggles with XOR. processSettings loads the "settings" array of
 * a server reply into Realm in one transaction on the given Realm. A missing or null array is only
 * logged, and nothing is written.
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

public class SettingModel extends RealmObject {

    @PrimaryKey
    private int settingID;

    private String settingName;
    private String settingLocation;
    /**
     * Read as an int from "setting-status". The list shows 1 as on and any other value as off.
     */
    private int settingStatus;

    public int getSettingID() {
        return settingID;
    }

    public void setSettingID(int settingID) {
        this.settingID = settingID;
    }

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingLocation() {
        return settingLocation;
    }

    public void setSettingLocation(String settingLocation) {
        this.settingLocation = settingLocation;
    }

    public int getSettingStatus() {
        return settingStatus;
    }

    public void setSettingStatus(int settingStatus) {
        this.settingStatus = settingStatus;
    }

    public void processSettings(JSONObject jsonData, Realm realm) throws JSONException {
        if(jsonData.isNull("settings")){
            Log.d("Settings", "array is empty");
        }else{
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm bgRealm) {
                    try {

                        JSONArray resultsArray = jsonData.getJSONArray("settings");

                        // A single unmanaged object is reused across entries. insertOrUpdate
                        // copies its values each time and replaces any stored setting with the
                        // same id.
                        SettingModel setting = new SettingModel();

                        for (int i = 0; i < resultsArray.length(); i++) {

                            JSONObject resultObject = resultsArray.getJSONObject(i);

                            setting.setSettingID(resultObject.getInt("setting-id"));
                            setting.setSettingName(resultObject.getString("setting-name"));
                            setting.setSettingLocation(resultObject.getString("setting-location"));
                            setting.setSettingStatus(resultObject.getInt("setting-status"));

                            bgRealm.insertOrUpdate(setting);
                        }
                    } catch (JSONException jsonException) {
                        // Caught inside the transaction, so settings written before a bad entry
                        // stay committed and the entries after it are skipped.
                        Log.e("Item Parser", "Error " + jsonException.toString());
                    }

                }
            });
        }
    }
}
