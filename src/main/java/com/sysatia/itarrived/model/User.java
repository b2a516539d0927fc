/*
 * Stores the logged-in user's token, type and subscription status in Realm from a login reply.
 * processUser reads all three fields before opening the transaction, so a missing field throws
 * JSONException to the caller and nothing is written.
 */
package com.sysatia.itarrived.model;

import androidx.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends RealmObject {

    /**
     * The token is the primary key, so a reply with a new token adds a second User row rather than
     * replacing the old one.
     */
    @PrimaryKey
    private String token;

    private String type;
    private int subscribed;

    public int getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(int subscribed) {
        this.subscribed = subscribed;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void processUser(JSONObject jsonObject, Realm realm) throws JSONException {
        User user = new User();
        user.setToken(jsonObject.getString("token"));
        user.setType(jsonObject.getString("type"));
        user.setSubscribed(jsonObject.getInt("subscription_status"));
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm bgRealm) {

                bgRealm.insertOrUpdate(user);
            }
        });
    }
}
