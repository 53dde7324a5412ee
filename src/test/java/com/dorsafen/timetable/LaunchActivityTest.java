/*
 * Robolectric tests of the first-launch flow. LaunchActivity shows the terms dialog; accepting
 * stores an SCAcceptStat as JSON in the setting table of main.v1.db and starts MainActivity, while
 * cancelling kills the process. The tests read the database file directly to check what was
 * stored. Before each test, the SettingStore's static supplier is cleared so that no handle from
 * an earlier test is reused.
 */
package com.dorsafen.timetable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorsafen.timetable.utils.SCAcceptStat;
import com.dorsafen.timetable.utils.SettingStore;
import com.dorsafen.timetable.widget.bridge.RNWidgetCenterModule;
import com.facebook.react.ReactApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Before
    public void freshDatabaseSupplier() throws Exception {
        // The supplier is process-wide; each run here is a new app with its own files.
        ReflectionHelpers.setStaticField(Class.forName(SettingStore.class.getName() + "$DatabaseSupplier"), "mInstance", null);
    }

    /**
     * Starts LaunchActivity with the MAIN/LAUNCHER intent a home screen sends, then runs the main
     * looper for 100 ms so the dialog and any posted work happen before the test looks.
     */
    private static LaunchActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** The stored acceptance JSON, read from the database file as another reader would. */
    private static String stored() {
        File file = Host.app().getDatabasePath("main.v1.db");
        // A missing file, or a folder standing at the path, yields null; opening read-only keeps
        // this check from creating the database itself.
        if (!file.isFile()) {
            return null;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT value FROM setting WHERE `key` = ?", new String[] {"scAcceptState"})) {
            // Returns the value of the scAcceptState row, or null when the table holds no such
            // row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Clicks accept on the latest dialog, which must be showing, and returns the intent the
     * activity started in response, or null if it started none.
     */
    private static Intent accept(LaunchActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_accept).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchAsksThenStoresAcceptanceAndOpensTheReactScreen() {
        LaunchActivity activity = launch();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        // The dialog text must name both documents; the same titles anchor the clickable links
        // that eachLinkOpensItsPageWithItsTitle taps.
        assertTrue(message.getText().toString().contains("《服务协议》和《隐私政策》"));

        Intent main = accept(activity);
        // The stored value is Gson's form of SCAcceptStat, so the field appears as "accepted".
        assertTrue(stored().contains("\"accepted\":true"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Idling first gives the activity time to finish after it hands over to the main screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());

        // Building MainActivity starts the React host; the current React context must then hold
        // RNWidgetCenterModule, which shows that MainApplication's package list reached the
        // bridge.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(getMainLooper()).idle();
        assertNotNull(((ReactApplication) screen.getApplication()).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(RNWidgetCenterModule.class));
    }

    @Test
    public void laterLaunchGoesStraightToTheMainScreen() {
        accept(launch());
        // Counting the dialogs before the second launch lets the test show that the stored
        // acceptance prevents a new dialog, whatever the first launch showed.
        int dialogs = ShadowDialog.getShownDialogs().size();

        LaunchActivity again = launch();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachLinkOpensItsPageWithItsTitle() throws Exception {
        LaunchActivity activity = launch();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        Spanned text = (Spanned) message.getText();
        // Each row holds the link text shown in the message, the asset file the page loads, and
        // the title that both the window and the HTML file must carry.
        String[][] links = {{"《服务协议》", "service-contract.html", "服务协议"}, {"《隐私政策》", "privacy-policy.html", "隐私政策"}};
        for (String[] link : links) {
            int at = text.toString().indexOf(link[0]);
            // Clicks the span covering the link's first character, as a tap on the link would.
            text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(message);

            Intent intent = shadowOf(activity).getNextStartedActivity();
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(link[2], page.getTitle().toString());
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("file:///android_asset/" + link[1], shadowOf(web).getLastLoadedUrl());
            // Opening the asset proves the file exists, and its HTML title must match the window
            // title.
            try (InputStream asset = page.getAssets().open(link[1])) {
                assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains("<title>" + link[2] + "</title>"));
            }
        }
    }

    @Test
    public void cancelEndsTheProcessAndStoresNothing() {
        launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // Robolectric records a killProcess on the app's own pid; the process must end with no
        // database file or row written.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(stored());
    }

    @Test
    public void storedRefusalStillAsks() {
        LaunchActivity first = launch();
        SettingStore store = SettingStore.getInstance();
        store.init(first);
        // A fresh SCAcceptStat has accepted false, so this stores a refusal through the store
        // itself, then calls destroy before the relaunch.
        store.saveSCAcceptState(new SCAcceptStat());
        store.destroy();
        int dialogs = ShadowDialog.getShownDialogs().size();

        launch();
        // A stored refusal counts as not accepted, so exactly one more dialog appears.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void databaseThatCannotOpenIsReplacedOnTheRetry() {
        // A folder where the database file belongs makes the first open fail.
        assertTrue(Host.app().getDatabasePath("main.v1.db").mkdirs());
        // Accepting must still put the acceptance on disk at the same path, which requires the
        // folder to have been replaced by a database file.
        accept(launch());
        assertTrue(stored().contains("\"accepted\":true"));
    }
}
