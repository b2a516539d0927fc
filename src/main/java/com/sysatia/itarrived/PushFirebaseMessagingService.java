/*
 * Turns each incoming Firebase data message into a stored Item and a tappable notification. The
 * item fields are read from the message's data map, converted to numbers where needed, and written
 * into Realm with insertOrUpdate. A notification is then posted on the "FCM" channel that
 * MainActivity registers. Tapping it opens ItemListActivity in a fresh task.
 */
package com.sysatia.itarrived;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.sysatia.itarrived.model.Item;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.realm.Realm;

public class PushFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FCM foreground";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        final String title = remoteMessage.getData().get("title");

        final String itemID = remoteMessage.getData().get("item-id");
        final String itemName = remoteMessage.getData().get("item-name");
        final String itemTime = remoteMessage.getData().get("item-time");
        final String itemLoc = remoteMessage.getData().get("item-location");
        final String itemMap = remoteMessage.getData().get("item-map");
        final String itemSub = remoteMessage.getData().get("item-sub");

        Log.d(TAG, "onMessageReceived: " + title);
        final Item newItem = new Item();
        // The item-id, item-time and item-sub values must be numeric strings. A missing or
        // non-numeric value throws NumberFormatException before anything is stored or shown.
        newItem.setItemID(Integer.valueOf(itemID));
        newItem.setItemName(itemName);
        newItem.setItemTime(Long.valueOf(itemTime));
        newItem.setItemLocation(itemLoc);
        newItem.setItemMap(itemMap);
        newItem.setItemSubscription(Integer.valueOf(itemSub));

        // The instance is opened and closed around a single transaction, so the service thread
        // does not keep Realm open.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(newItem);
            }
        });
        realm.close();


        Intent intent = new Intent(this, ItemListActivity.class);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK discards any
        // existing task, so the item list opens on its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent
                    .getActivity(this, 0, intent, 0);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "FCM")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(remoteMessage.getData().get("body"))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);



        // Because the item id is also the notify id, a second message for item 7 replaces the
        // first notification instead of adding another.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // The item id doubles as the notification id
        notificationManager.notify(Integer.valueOf(itemID), builder.build());
    }
}
