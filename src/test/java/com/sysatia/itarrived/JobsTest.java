/*
 * Checks the app's user jobs end to end under Robolectric. Before each test, RobolectricBase
 * starts a local HTTP backend loaded from seed JSON and empties Realm. A test logs in or stores a
 * user, starts real screens, taps views or dialog buttons, then asserts on the queued Intent, the
 * latest dialog or toast, Realm rows and the rendered rows. Robolectric never starts an activity
 * by itself, so nextStarted takes the queued Intent and start builds the next screen. Network
 * answers arrive on the main looper, so a waitFor or an idle runs before any assertion on them.
 */
package com.sysatia.itarrived;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.sysatia.itarrived.model.AlertModel;
import com.sysatia.itarrived.model.Item;
import com.sysatia.itarrived.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import io.realm.Realm;

/** One short test a job, through the app as it starts. */
public class JobsTest extends RobolectricBase {

    @Test
    public void logInStoresTheUserAndOpensTheItemList() {
        // A customer login is expected to queue ItemListActivity. It should also leave the
        // server's token in the single User row and three notifications as Item rows.
        assertEquals(ItemListActivity.class.getName(), startedClass(loginAs("alice@example.com")));
        Realm realm = Realm.getDefaultInstance();
        assertEquals("token-alice", realm.where(User.class).findFirst().getToken());
        assertEquals(3, realm.where(Item.class).findAll().size());
    }

    @Test
    public void wrongCredentialsAndNoServerAreToasted() {
        // The local backend answers a wrong password with 401, and this toast must appear for it.
        login("alice@example.com", "wrong");
        assertEquals("Wrong credentials", ShadowToast.getTextOfLatestToast());
        // With the server stopped, the connection itself fails, and the app must show a different
        // toast than in the 401 case.
        backend.stop();
        login("alice@example.com", "alice-pass");
        assertEquals("Please, check your internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedUserSkipsTheForm() {
        // Logging in once leaves this store account in Realm. Stopping the backend then proves
        // that MainActivity routes from the stored user alone, without any request.
        loginAs("market@example.com");
        backend.stop();
        start(MainActivity.class);
        assertEquals(AlertListActivity.class.getName(), startedClass(nextStarted()));
    }

    @Test
    public void signUpOpensTheBrowserByUserType() {
        // Registers an app that handles https VIEW intents, so the sign-up links have somewhere to
        // resolve.
        installViewer("org.example.browser", "https");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.sign_up_btn).performClick();
        assertDialog("SignUp");
        // The positive choice in the SignUp dialog is expected to open the customer sign-up page.
        // The negative choice, made after a second click, should open the page for adding a store.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www.notify-app.example/alert/signup", nextStarted().getDataString());
        main.findViewById(R.id.sign_up_btn).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://www.notify-app.example/alert/add-my-store", nextStarted().getDataString());
    }

    @Test
    public void deviceTokenIsSentWithTheLogin() throws Exception {
        // The shared backend is stopped so that a bare HttpServer can bind the same loopback port
        // and record the raw login body.
        backend.stop();
        AtomicReference<String> sent = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Records the request body, then answers 401 with no body. A failed login is all this test
        // needs.
        server.createContext("/login", exchange -> {
            sent.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        // Stopping the server in finally frees the port for later tests even if login throws.
        try {
            login("alice@example.com", "alice-pass");
        } finally {
            server.stop(0);
        }
        // The Firebase instance token must be non-empty and must equal the device-token field of
        // the JSON the app posted.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertFalse(token.isEmpty());
        assertEquals(token, new JSONObject(sent.get()).getString("device-token"));
    }

    @Test
    public void pushStoresTheItemAndNotifiesOnChannelFcm() {
        start(MainActivity.class);
        Bundle data = new Bundle();
        // These flat key/value pairs become the FCM data payload. The item-id of 9 is checked
        // below both as the stored item's id and as the notification id.
        String[] pairs = {"title", "Flour arrived", "body", "At Corner Market", "item-id", "9", "item-name", "Flour",
                "item-time", "1765400000", "item-location", "Corner Market, Provo", "item-map", "geo:0,0", "item-sub", "1"};
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        // setupService creates the service. onMessageReceived then runs directly on the test
        // thread, with a RemoteMessage built from the bundle.
        Robolectric.setupService(PushFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        Realm realm = Realm.getDefaultInstance();
        // Realm counts open instances per thread, so one close leaves this instance closed only
        // when nothing else on this thread still holds the default Realm. That shows the service
        // and the screen released theirs.
        realm.close();
        assertTrue(realm.isClosed());
        assertEquals(9, item("Flour").getItemID());
        // The app must create the FCM channel and post the notification under id 9. Tapping it
        // must open the item list.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("FCM"));
        Notification notification = shadowOf(manager).getNotification(9);
        assertEquals("FCM", notification.getChannelId());
        assertEquals(ItemListActivity.class.getName(), startedClass(shadowOf(notification.contentIntent).getSavedIntent()));
    }

    @Test
    public void notificationsListNewestFirstInLocalTime() {
        // Fixing the default time zone makes the formatted time deterministic. The expected text
        // holds only in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
        loginAs("alice@example.com");
        // Row 0 is expected to be the newest seeded notification.
        View first = row(start(ItemListActivity.class), R.id.item_list, 0);
        assertEquals("Rice Arrived", text(first, R.id.item_name));
        assertEquals("Green Grocer, Orem", text(first, R.id.item_location));
        assertEquals("10:06AM on 09/12", text(first, R.id.item_time));
    }

    @Test
    public void searchMatchesNameOrLocationInAnyCase() {
        loginAs("alice@example.com");
        ItemListActivity items = start(ItemListActivity.class);
        SearchView search = items.findViewById(R.id.item_search);
        RecyclerView list = items.findViewById(R.id.item_list);
        // setQuery with submit false still changes the text, so filtering must work on text change
        // alone. The lower-case "corner" must match two rows by location.
        search.setQuery("corner", false);
        assertEquals(2, list.getAdapter().getItemCount());
        // The upper-case "RICE" matches one row by name, so the comparison must ignore case.
        search.setQuery("RICE", true);
        assertEquals(1, list.getAdapter().getItemCount());
        // An empty query brings back all three rows, and the newest-first order must survive the
        // filtering.
        search.setQuery("", false);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Rice Arrived", text(row(items, R.id.item_list, 0), R.id.item_name));
    }

    @Test
    public void showMapOpensTheMapsApp() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
        // that no installed activity handles. The first tap, made before a maps app exists, must
        // therefore start nothing.
        shadowOf(app).checkActivities(true);
        loginAs("alice@example.com");
        ItemListActivity items = start(ItemListActivity.class);
        tapInRowDialog(items, R.id.item_list, 0, R.id.dialog_show_map_btn);
        assertNull(nextStarted());
        installViewer("com.google.android.apps.maps", "geo");
        tapInRowDialog(items, R.id.item_list, 0, R.id.dialog_show_map_btn);
        Intent map = nextStarted();
        // The expected data puts the row's location "Green Grocer, Orem" into the query as
        // Green+Grocer+Orem. The intent must also be pinned to the maps package.
        assertEquals("geo:0,0?q=Green+Grocer+Orem", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }

    @Test
    public void stopAlertsUnsubscribes() {
        loginAs("alice@example.com");
        // The dialog for row 0 is kept, so its button label can be read again after the server
        // confirms.
        Dialog details = tapInRowDialog(start(ItemListActivity.class), R.id.item_list, 0, R.id.dialog_subscription_btn);
        assertDialog("Stop alert");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertDialog("Success!");
        // The unsubscribe request carries the user token, and that token must never be written to
        // the log.
        assertNotLogged("token-alice");
        // After success, the same open dialog must relabel its button, and the stored item's
        // subscription must drop from 1 to 0.
        assertEquals("Get Alerts", text(details.getWindow().getDecorView(), R.id.dialog_subscription_btn));
        assertEquals(0, item("Rice").getItemSubscription());
    }

    @Test
    public void getAlertsPointsToTheWebsite() {
        loginAs("alice@example.com");
        // Row 1 is expected to be an unsubscribed item. Its button leads to the website and must
        // leave the stored subscription at 0.
        tapInRowDialog(start(ItemListActivity.class), R.id.item_list, 1, R.id.dialog_subscription_btn);
        assertDialog("Receive Alert");
        assertEquals(0, item("Bleach").getItemSubscription());
    }

    @Test
    public void logOutFromEitherListDeletesEverything() {
        // Runs once per list screen: the customer account for the item list, then the store
        // account for the alert list. The first pass's logout empties Realm before the second
        // login.
        for (Class<? extends Activity> list : Arrays.asList(ItemListActivity.class, AlertListActivity.class)) {
            loginAs(list == ItemListActivity.class ? "alice@example.com" : "market@example.com");
            start(list).findViewById(R.id.logout_btn).performClick();
            assertDialog("Logout");
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            Realm realm = Realm.getDefaultInstance();
            assertNull(realm.where(User.class).findFirst());
            // Logout must clear the User, Item and AlertModel rows alike, then queue MainActivity.
            assertTrue(realm.where(Item.class).findAll().isEmpty() && realm.where(AlertModel.class).findAll().isEmpty());
            assertEquals(MainActivity.class.getName(), startedClass(nextStarted()));
        }
    }

    @Test
    public void storeListsOpenEachOther() {
        loginAs("market@example.com");
        // For the store account, the item list has an alerts button. Each click only queues an
        // Intent, so the next screen is built with start.
        start(ItemListActivity.class).findViewById(R.id.alerts_btn).performClick();
        assertEquals(AlertListActivity.class.getName(), startedClass(nextStarted()));
        AlertListActivity alerts = start(AlertListActivity.class);
        alerts.findViewById(R.id.notifications_btn).performClick();
        assertEquals(ItemListActivity.class.getName(), startedClass(nextStarted()));
        alerts.findViewById(R.id.alerts_settings).performClick();
        assertEquals(ItemSettingsActivity.class.getName(), startedClass(nextStarted()));
    }

    @Test
    public void alertsGridShowsStoredAlertsWithTheLogoWhileLoading() {
        loginAs("market@example.com");
        AlertListActivity alerts = start(AlertListActivity.class);
        RecyclerView grid = alerts.findViewById(R.id.alert_list);
        // Two columns is the expected count at the default width. RulesTest expects three at
        // w600dp.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        View first = row(alerts, R.id.alert_list, 0);
        assertEquals("Flour", text(first, R.id.alert_name));
        // Before any image is set, tile 0 must show the logo, and the footer must be visible for a
        // store account.
        assertEquals(R.drawable.logo, imageOf(alerts, 0));
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.footer).getVisibility());
        // An android.resource URI for the app's own icon gives an image that loads without
        // network.
        String icon = "android.resource://" + app.getPackageName() + "/" + R.drawable.icon;
        // Only the stored rows change, not the views, so the grid must redraw from Realm. waitFor
        // idles the looper until tiles 0 to 2 all show something other than the logo.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.where(AlertModel.class).findAll().forEach(alert -> alert.setAlertImage(icon)));
        waitFor(() -> imageOf(alerts, 0) != R.drawable.logo && imageOf(alerts, 1) != R.drawable.logo && imageOf(alerts, 2) != R.drawable.logo);
        assertNotEquals(R.drawable.logo, imageOf(alerts, 0));
        // An empty image string must bring back the logo for tile 0 at once, without any waitFor.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.where(AlertModel.class).findFirst().setAlertImage(""));
        assertEquals(R.drawable.logo, imageOf(alerts, 0));
    }

    /** The resource that the image of this tile was drawn from. */
    private static int imageOf(Activity alerts, int position) {
        // row idles the main looper first, so any pending redraw is applied before the drawable is
        // read. getCreatedFromResId then gives the resource id to compare with R.drawable.logo.
        return shadowOf(((ImageView) row(alerts, R.id.alert_list, position).findViewById(R.id.alert_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notifyReachesSubscribedCustomers() {
        // The store account sends a notification for alert row 0. A customer subscribed to it
        // should then hold one more notification.
        loginAs("market@example.com");
        tapInRowDialog(start(AlertListActivity.class), R.id.alert_list, 0, R.id.dialog_alert_btn);
        assertDialog("Send Notification");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertDialog("Success!");
        // The store's token must not appear in the log after the send.
        assertNotLogged("token-market");
        // Realm is emptied so that the customer's new login reloads notifications from the server.
        // Four Items means the send added one to the three seeded ones.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.deleteAll());
        loginAs("alice@example.com");
        assertEquals(4, Realm.getDefaultInstance().where(Item.class).findAll().size());
    }

    @Test
    public void settingsSortedByLocationDescendingThenTheFooter() {
        loginAs("alice@example.com");
        // The settings button on the item list must queue ItemSettingsActivity.
        start(ItemListActivity.class).findViewById(R.id.notification_settings).performClick();
        assertEquals(ItemSettingsActivity.class.getName(), startedClass(nextStarted()));
        ItemSettingsActivity settings = start(ItemSettingsActivity.class);
        // Rows are expected sorted by location descending, so "Green Grocer, Orem" (G) comes
        // before "Corner Market, Provo" (C). The three settings fill positions 0 to 2, and the
        // footer is at 3.
        assertEquals("Green Grocer, Orem", text(row(settings, R.id.setting_list, 0), R.id.setting_location));
        assertEquals("Corner Market, Provo", text(row(settings, R.id.setting_list, 2), R.id.setting_location));
        assertEquals("Click here to add more stores.", text(row(settings, R.id.setting_list, 3), R.id.footer_text));
        settings.findViewById(R.id.back_btn).performClick();
        // The back button must finish the activity rather than queue another one.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void refreshReplacesStoredSettingsAndRedraws() {
        loginAs("alice@example.com");
        ItemSettingsActivity settings = start(ItemSettingsActivity.class);
        // Sets the status to 1 only in Realm, so the refresh can show that it overwrites local
        // rows with the server's 0.
        Realm.getDefaultInstance().executeTransaction(realm -> setting("Bleach").setSettingStatus(1));
        // The row must follow the stored status before any request is made.
        assertEquals("\uf14a", text(row(settings, R.id.setting_list, 2), R.id.setting_Btn));
        settings.findViewById(R.id.refresh_btn).performClick();
        // Polls the stored row, because the refresh answer arrives through the main looper.
        waitFor(() -> setting("Bleach").getSettingStatus() == 0);
        assertNotLogged("token-alice");
        TextView status = row(settings, R.id.setting_list, 2).findViewById(R.id.setting_Btn);
        assertEquals("\uf0c8", status.getText().toString());
        // Status 0 must show the other label, in the redDialog color.
        assertEquals(app.getColor(R.color.redDialog), status.getCurrentTextColor());
    }

    @Test
    public void toggleFlipsTheStoredStatus() {
        loginAs("alice@example.com");
        ItemSettingsActivity settings = start(ItemSettingsActivity.class);
        // In the sorted list, row 2 holds Bleach. The server flips its setting-status with XOR 1,
        // so 0 becomes 1, and the app must store that.
        row(settings, R.id.setting_list, 2).findViewById(R.id.setting_Btn).performClick();
        waitFor(() -> setting("Bleach").getSettingStatus() == 1);
        TextView status = row(settings, R.id.setting_list, 2).findViewById(R.id.setting_Btn);
        assertEquals("\uf14a", status.getText().toString());
        // Status 1 must be drawn in the greenDialog color.
        assertEquals(app.getColor(R.color.greenDialog), status.getCurrentTextColor());
    }

    @Test
    public void footerOpensAutoLogin() {
        // The footer is expected to open a page under siteURL, so a browser for http links is
        // registered.
        installViewer("org.example.browser", "http");
        loginAs("alice@example.com");
        row(start(ItemSettingsActivity.class), R.id.setting_list, 3).performClick();
        // The expected URL is siteURL, then /auto-login?token=, then the stored user's token.
        assertEquals(app.getString(R.string.siteURL) + "/auto-login?token=token-alice", nextStarted().getDataString());
    }
}
