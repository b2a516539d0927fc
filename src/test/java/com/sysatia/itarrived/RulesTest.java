/*
 * Tests the rules and error paths that the user jobs rest on. They cover parsing of login answers
 * into Realm, case-insensitive user types, empty lists, and telling a 401 or 403 answer from an
 * unreachable server. Some tests skip the login screen: they feed JSON straight into the model
 * parsers, or store a user with storeUser, before starting a screen.
 */
package com.sysatia.itarrived;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sysatia.itarrived.model.AlertModel;
import com.sysatia.itarrived.model.Item;
import com.sysatia.itarrived.model.SettingModel;
import com.sysatia.itarrived.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import io.realm.Realm;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends RobolectricBase {

    @Test
    public void loginAnswerKeepsRowsBeforeABadOneAndLeavesMissingListsAlone() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // An alert is stored first, so the test can check that an answer with no alerts key leaves
        // it in place.
        new AlertModel().processAlerts(new JSONObject("{'alerts': [{'alert-id': 1, 'alert-name': 'Flour',"
                + " 'alert-location': 'Corner Market', 'alert-image': ''}]}"), realm);
        // The second notification holds only an id, and the answer has no alerts or settings keys.
        JSONObject answer = new JSONObject("{'notifications': [{'item-id': 1, 'item-name': 'Flour', 'item-location':"
                + " 'Corner Market', 'item-time': 1, 'item-map': 'geo:0,0', 'item-sub': 1}, {'item-id': 2}]}");
        new Item().processItems(answer, realm);
        new AlertModel().processAlerts(answer, realm);
        new SettingModel().processSettings(answer, realm);
        // Only the complete first notification is kept, and the earlier alert is still there.
        assertEquals(1, realm.where(Item.class).findAll().size());
        assertEquals(1, realm.where(AlertModel.class).findAll().size());
    }

    @Test
    public void userTypeIgnoresCase() throws Exception {
        // The type CUSTOMER in upper case must still route to the item list. Below, "store" in
        // lower case must still show the store-only views.
        storeUser("token-alice", "CUSTOMER", 0);
        start(MainActivity.class);
        assertEquals(ItemListActivity.class.getName(), startedClass(nextStarted()));
        Realm.getDefaultInstance().executeTransaction(realm -> realm.deleteAll());
        storeUser("token-market", "store", 1);
        assertEquals(View.VISIBLE, start(ItemListActivity.class).findViewById(R.id.alerts_btn).getVisibility());
        assertEquals(View.VISIBLE, start(AlertListActivity.class).findViewById(R.id.footer).getVisibility());
    }

    @Test
    public void emptyNotificationsShowOoops() {
        // This seed account has no notifications, so the list screen must show the Ooops! dialog.
        loginAs("bob@example.com");
        start(ItemListActivity.class);
        assertDialog("Ooops!");
    }

    @Test
    public void settingsErrorsTellAnExpiredLoginFromNoServer() throws Exception {
        // The backend answers 401 to a token it does not know, and both toggle and refresh must
        // show Expired login for it. Once the server stops, both must show No Internet instead.
        storeUser("expired", "Customer", 0);
        // A stored setting gives the screen a row to toggle without a login.
        new SettingModel().processSettings(new JSONObject("{'settings': [{'setting-id': 1, 'setting-name': 'Flour',"
                + " 'setting-location': 'Corner Market', 'setting-status': 0}]}"), Realm.getDefaultInstance());
        ItemSettingsActivity settings = start(ItemSettingsActivity.class);
        View toggle = row(settings, R.id.setting_list, 0).findViewById(R.id.setting_Btn);
        toggle.performClick();
        assertDialog("Expired login");
        settings.findViewById(R.id.refresh_btn).performClick();
        assertDialog("Expired login");
        backend.stop();
        toggle.performClick();
        assertDialog("No Internet");
        settings.findViewById(R.id.refresh_btn).performClick();
        assertDialog("No Internet");
    }

    @Test
    public void anotherStoresAlertIsAnExpiredLoginAndNoServerIsNoInternet() throws Exception {
        // The backend answers /notify with 403 when the alert id is not among this user's alerts.
        // The app is expected to show that as Expired login as well.
        loginAs("grocer@example.com");
        new AlertModel().processAlerts(new JSONObject("{'alerts': [{'alert-id': 1, 'alert-name': 'Flour',"
                + " 'alert-location': 'Corner Market, Provo', 'alert-image': ''}]}"), Realm.getDefaultInstance());
        AlertListActivity alerts = start(AlertListActivity.class);
        tapInRowDialog(alerts, R.id.alert_list, 1, R.id.dialog_alert_btn);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertDialog("Expired login");
        backend.stop();
        tapInRowDialog(alerts, R.id.alert_list, 1, R.id.dialog_alert_btn);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertDialog("No Internet");
    }

    @Test
    public void unsubscribeWithNoServerIsNoInternet() {
        // With the server stopped, unsubscribe must show No Internet and leave the stored
        // subscription at 1.
        loginAs("alice@example.com");
        backend.stop();
        tapInRowDialog(start(ItemListActivity.class), R.id.item_list, 0, R.id.dialog_subscription_btn);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertDialog("No Internet");
        assertEquals(1, item("Rice").getItemSubscription());
    }

    @Test
    public void settingsWithNoneStillShowTheFooter() {
        loginAs("market@example.com");
        ItemSettingsActivity settings = start(ItemSettingsActivity.class);
        // The store account has no settings, yet the adapter still counts one item: the footer.
        assertEquals(1, ((RecyclerView) settings.findViewById(R.id.setting_list)).getAdapter().getItemCount());
        assertEquals("Click here to add more stores.", text(row(settings, R.id.setting_list, 0), R.id.footer_text));
    }

    @Test
    @Config(qualifiers = "w600dp")
    public void alertGridHasThreeColumnsWhenWide() {
        // The w600dp qualifier gives a wider screen, where the grid must use three columns instead
        // of two.
        loginAs("market@example.com");
        RecyclerView grid = start(AlertListActivity.class).findViewById(R.id.alert_list);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    private static void storeUser(String token, String type, int subscribed) throws Exception {
        // Passes processUser the same three fields as the backend's login answer, so screens see a
        // stored user without a login request.
        new User().processUser(new JSONObject().put("token", token).put("type", type)
                .put("subscription_status", subscribed), Realm.getDefaultInstance());
    }
}
