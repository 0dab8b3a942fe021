/*
 * Robolectric tests of the settings screens: each builds an activity, acts on a radio, preference,
 * checkbox or dialog button, then checks the default SharedPreferences, the runs table or what the
 * shadows recorded. settings() and preference() find a preference in the fragment held in
 * R.id.content, and answer() presses a button on the latest dialog, so it must follow the step
 * that shows that dialog.
 */
package com.brisatix.estar.activities;

import static com.brisatix.estar.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.TestSupport;
import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.services.EstarService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    SharedPreferences prefs;

    @Before
    public void prefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context());
    }

    private SettingActivity settings(Intent intent) {
        // setup() takes the activity through create, start and resume, so its fragment and
        // preferences exist on return.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private Preference preference(SettingActivity settings, String key) {
        // An unknown key gives null, which fails the caller on first use.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content)).findPreference(key);
    }

    private void answer(int button) {
        // Latest means most recently shown, so without a new dialog an earlier one would be
        // pressed; idle() runs before any assertion reads the effects.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void eachSavingModeWritesItsThresholds() {
        SettingSavingModeActivity mode = Robolectric.buildActivity(SettingSavingModeActivity.class).setup().get();
        // One row per radio: saving-mode, warning-bg-thre, warning-fg-thre and
        // warning-bg-battery-thre; e.g. radio_2 must store 2, 10, 20 and 600. No value is 0, so a
        // missing key, read as 0, fails.
        int[][] expected = {{1, 1, 1, 300}, {2, 10, 20, 600}, {3, 50, 50, 3600}};
        int[] radios = {R.id.radio_1, R.id.radio_2, R.id.radio_3};
        for (int i = 0; i < 3; i++) {
            mode.findViewById(radios[i]).performClick();
            assertEquals(expected[i][0], prefs.getInt("saving-mode", 0));
            assertEquals(expected[i][1], prefs.getInt("warning-bg-thre", 0));
            assertEquals(expected[i][2], prefs.getInt("warning-fg-thre", 0));
            assertEquals(expected[i][3], prefs.getInt("warning-bg-battery-thre", 0));
        }
    }

    private int runs() {
        EnergyDatabase db = new EnergyDatabase(context());
        int count = db.countRows("runs");
        db.close();
        return count;
    }

    @Test
    public void clearHistoryClearsOnlyWhenAnsweredYes() {
        TestSupport.storedRuns();
        prefs.edit().putBoolean("with-history", true).putString("warning-info", "com.example.chat:tag=1").commit();
        SettingActivity settings = settings(new Intent(context(), SettingActivity.class));
        Preference clear = preference(settings, "clear_history");

        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        // The positive button clears nothing: both seeded runs remain and with-history stays true.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, runs());
        assertTrue(prefs.getBoolean("with-history", false));

        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        // The negative button is the one that clears: runs drop to 0, with-history turns false and
        // warning-info becomes an empty string; a removed key would read as null and fail.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, runs());
        assertFalse(prefs.getBoolean("with-history", true));
        assertEquals("", prefs.getString("warning-info", null));
    }

    @Test
    public void aSilencedAppIsListedAndTickedBack() {
        TestSupport.install("com.example.chat", "Chat Now", 10060);
        ((EstarApplication) context()).initImageFetcher(300, null);
        // The "silence" prefix plus the package name marks that app as silenced.
        prefs.edit().putBoolean("silencecom.example.chat", true).putBoolean("silence_warning", true).commit();
        SettingCancelSilenceActivity silenced = Robolectric.buildActivity(SettingCancelSilenceActivity.class).setup().get();
        ListView list = (ListView) silenced.findViewById(R.id.appEntryList);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Chat Now|", TestSupport.text(row.findViewById(R.id.appEntryName)));
        row.findViewById(R.id.silenceCheckBox).performClick();
        // Ticking the box back removes the key rather than storing false, hence contains().
        assertFalse(prefs.contains("silencecom.example.chat"));
    }

    @Test
    public void turningTheServiceOffStopsItAndOnStartsIt() {
        TestSupport.storedRuns();
        // Its application's shadow records the service starts and stops checked below.
        ScanActivity home = Robolectric.buildActivity(ScanActivity.class).setup().get();
        SettingActivity settings = settings(new Intent(context(), SettingActivity.class));
        CheckBoxPreference service = (CheckBoxPreference) preference(settings, "start-service");
        // Drains every start recorded so far, so the start asserted after re-ticking can only come
        // from the box.
        while (shadowOf(home.getApplication()).getNextStartedService() != null) {
            // what the home screen started already
        }
        service.setChecked(false);
        assertEquals(EstarService.class.getName(), shadowOf(home.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.setChecked(true);
        assertEquals(EstarService.class.getName(), shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theNotificationsCloseButtonAsksJustOnceOrAlways() {
        Intent fromNotification = new Intent(context(), SettingActivity.class).putExtra("stop-foreground", true);
        settings(fromNotification);
        // Opening from the notification at once sets use-by-default and sends a stop-foreground
        // broadcast, before any button is pressed.
        assertTrue(prefs.getBoolean("use-by-default", false));
        assertEquals("stop-foreground", shadowOf(((EstarApplication) context())).getBroadcastIntents().get(0).getAction());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("default-just-once", false));
        assertFalse(prefs.getBoolean("default-always", false));

        // The same intent shows the dialog again; the negative answer means always, and also turns
        // show-notification off.
        settings(fromNotification);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("default-always", false));
        assertFalse(prefs.getBoolean("show-notification", true));
    }

    @Test
    public void commentOpensTheFormAndSendHandsTheTextToMail() {
        // EXTRA_SHOW_FRAGMENT makes the activity open CommentFragment, whose views are found
        // below.
        SettingActivity settings = settings(new Intent(context(), SettingActivity.class)
                .putExtra(SettingActivity.EXTRA_SHOW_FRAGMENT, CommentFragment.class.getName()));
        ((EditText) settings.findViewById(R.id.commentText)).setText("Great app");
        settings.findViewById(R.id.sendButton).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        // Send hands the typed text to a mail app as a SENDTO intent to a bare mailto: address.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Great app", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
