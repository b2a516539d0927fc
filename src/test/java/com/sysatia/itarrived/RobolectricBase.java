package com.sysatia.itarrived;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sysatia.itarrived.model.Item;
import com.sysatia.itarrived.model.SettingModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import io.realm.Case;
import io.realm.Realm;

/** Starts the backend stand-in at siteURL with fresh seed data and an empty Realm for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricBase {
    final Application app = RuntimeEnvironment.getApplication();
    final int port = URI.create(app.getString(R.string.siteURL)).getPort();
    BackendServer backend;
    private final Set<Dialog> seen = new HashSet<>();

    @Before
    public void startBackend() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.deleteAll());
        // Screens of earlier tests are never destroyed: release what they hold open.
        while (!realm.isClosed()) {
            realm.close();
        }
        backend = new BackendServer(port, "stubs/backend/seed.json");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Fills and submits the login form of a new MainActivity, then waits for the answer. */
    MainActivity login(String email, String password) {
        MainActivity main = start(MainActivity.class);
        ((EditText) main.findViewById(R.id.login_field)).setText(email);
        ((EditText) main.findViewById(R.id.password_field)).setText(password);
        main.findViewById(R.id.submit_btn).performClick();
        View progress = main.findViewById(R.id.activity_bar);
        waitFor(() -> progress.getVisibility() == View.GONE);
        return main;
    }

    /** Logs in a seed user, whose password is the email's name with "-pass". */
    Intent loginAs(String email) {
        login(email, email.substring(0, email.indexOf('@')) + "-pass");
        return nextStarted();
    }

    /** Runs the main looper, where Volley delivers, until done or ten seconds have passed. */
    static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity that the app asked to start last (Robolectric starts none by itself). */
    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for a new dialog, one that no earlier call saw, with this title. */
    void assertDialog(String title) {
        waitFor(() -> !seen.contains(ShadowDialog.getLatestDialog()) && title.equals(dialogTitle()));
        assertEquals(title, dialogTitle());
        seen.add(ShadowDialog.getLatestDialog());
    }

    /** Fails if the app wrote this secret to the log. */
    static void assertNotLogged(String secret) {
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(secret));
        }
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a row, then a button of the dialog that the tap opens; returns that dialog. */
    static Dialog tapInRowDialog(Activity activity, int listId, int position, int buttonId) {
        row(activity, listId, position).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    static String startedClass(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static Item item(String name) {
        return Realm.getDefaultInstance().where(Item.class).contains("itemName", name, Case.INSENSITIVE).findFirst();
    }

    static SettingModel setting(String name) {
        return Realm.getDefaultInstance().where(SettingModel.class).contains("settingName", name, Case.INSENSITIVE).findFirst();
    }

    /** Registers an app that views links of these schemes, as a phone has a browser or a maps app. */
    void installViewer(String packageName, String... schemes) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packageManager.addIntentFilterForActivity(viewer, filter);
    }
}
