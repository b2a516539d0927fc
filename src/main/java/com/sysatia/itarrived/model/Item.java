/*
 * Stores notification items from a server reply in Realm, keyed by item id. processItems reads the
 * "notifications" array and, in one transaction on the given Realm, writes each entry's id, name,
 * location, time, map and subscription fields. A missing or null array is only logged, and nothing
 * is written.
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

public class Item extends RealmObject {

    /**
     * Primary key: insertOrUpdate replaces a stored item that has the same id instead of adding a
     * second row.
     */
    @PrimaryKey
    private int itemID;

    private int itemSubscription;

    private String itemName;

    private String itemLocation;

    /**
     * Read with getLong and stored exactly as the server sent it; no unit conversion happens here.
     */
    private long itemTime;

    private String itemMap;

    public int getItemSubscription() {
        return itemSubscription;
    }

    public void setItemSubscription(int itemSubscription) {
        this.itemSubscription = itemSubscription;
    }

    public String getItemMap() {
        return itemMap;
    }

    public void setItemMap(String itemMap) {
        this.itemMap = itemMap;
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public long getItemTime() {
        return itemTime;
    }

    public void setItemTime(long itemTime) {
        this.itemTime = itemTime;
    }

    public String getItemLocation() {
        return itemLocation;
    }

    public void setItemLocation(String itemLocation) {
        this.itemLocation = itemLocation;
    }

    public void processItems(JSONObject jsonData, Realm realm) throws JSONException {
        // isNull is true both when the key is absent and when it holds JSON null, so neither case
        // opens a transaction.
        if(jsonData.isNull("notifications")){
            Log.d("Item", "array is empty");
        }else{
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm bgRealm) {
                    try {

                        JSONArray resultsArray = jsonData.getJSONArray("notifications");

                        // One unmanaged object is reused for every entry. Each insertOrUpdate
                        // copies its current values into Realm, so stored rows stay independent of
                        // later changes to this object.
                        Item item = new Item();

                        for (int i = 0; i < resultsArray.length(); i++) {

                            JSONObject resultObject = resultsArray.getJSONObject(i);

                            item.setItemID(resultObject.getInt("item-id"));
                            item.setItemName(resultObject.getString("item-name"));
                            item.setItemLocation(resultObject.getString("item-location"));
                            item.setItemTime(resultObject.getLong("item-time"));
                            item.setItemMap(resultObject.getString("item-map"));
                            item.setItemSubscription(resultObject.getInt("item-sub"));

                            bgRealm.insertOrUpdate(item);
                        }
                    } catch (JSONException jsonException) {
                        // Caught inside the transaction, so items written before a malformed entry
                        // are still committed and the entries after it are skipped.
                        Log.e("Item Parser", "Error " + jsonException.toString());
                    }

                }
            });
        }
    }

}
