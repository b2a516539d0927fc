package com.sysatia.itarrived;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URI;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import io.realm.Realm;

/** Starts the backend stand-in at siteURL with fresh seed data and an empty Realm for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricBase {
    final Application app = RuntimeEnvironment.getApplication();
    BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.deleteAll());
        backend = new BackendServer(URI.create(app.getString(R.string.siteURL)).getPort(), "stubs/backend/seed.json");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Fills and submits the login form of a new MainActivity, then waits for the answer. */
    MainActivity login(String email, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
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

    static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The title of the newest appcompat dialog, once one shows. */
    static String dialogTitle() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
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
