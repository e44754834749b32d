/*
 * Robolectric tests that drive the data-management screen the way a user would. Each test opens it
 * through dataScreen, seeds rows with insert and empty files with file, taps a reset button
 * through confirm, and then checks the tables with count, the files on disk, shared preferences,
 * the application singleton and the alarm manager. confirm checks the dialog's question before
 * answering and then idles the main looper, so the assertions run only after the work the answer
 * posted has run. All tests share the database from FetusTest.db(), and the screen is always
 * opened before anything is seeded.
 */
package com.solrevio.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Calendar;

/** Data management (DataManageActivity): the resets, each behind its confirmation dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataManageTest {

    /**
     * Directory of the diary's note pictures; both the diary reset and reset-all are expected to
     * remove files placed here, even with no diary row naming them.
     */
    static final String NOTE = "/data/data/com.solrevio.sonic/note/";
    /**
     * Directory holding the raw files that photo rows point at; the album reset and reset-all must
     * delete what they name here.
     */
    static final String TEMP = "/sdcard/medison/temp/";

    /** Album, growth and diary resets each ask first (Cancel keeps the data) and then empty their own data only. */
    @Test
    public void albumGrowthAndDiaryResets() throws Exception {
        // Opened before seeding because dataScreen registers the baby whose uid the photo row and
        // image paths below are built from.
        DataManageActivity dm = dataScreen();
        Host.picture(dm, "datamanage");
        String uid = Applications.getInstance().getCurFetusUid();
        File movie = file(TEMP + "R1.mp4");
        File thumb = file("/data/data/com.solrevio.sonic/image/" + uid + "/T1.jpg");
        File still = file("/data/data/com.solrevio.sonic/image/" + uid + "/S1.jpg");
        // pht_path joins the still and movie paths with '|' and pht_shortcut holds the thumbnail,
        // so the reset must delete every file a photo row names, not only the first.
        insert("photo", "pht_fetus_uid", uid, "pht_path", still + "|" + movie, "pht_shortcut", thumb.getPath());
        insert("sr", "sr_item", "HC", "sr_value", "120");
        insert("diary", "dry_date", "20261215", "dry_memo", "kick");
        File note = file(NOTE + "N1.jpg");

        // Cancel comes first, and the row must survive it; only the later OK empties the table,
        // while the sr row stays, showing the album reset touches only its own data.
        confirm(dm, R.id.btn_init_album_cf, R.string.ff_initproceed, false);
        assertEquals(1, count("photo"));
        confirm(dm, R.id.btn_init_album_cf, R.string.ff_initproceed, true);
        assertEquals(0, count("photo"));
        assertFalse(movie.exists() || thumb.exists() || still.exists());
        assertEquals(1, count("sr"));

        // The growth reset goes through btn_init_record_cf, empties sr and leaves the diary row in
        // place.
        confirm(dm, R.id.btn_init_record_cf, R.string.ff_initproceed, true);
        assertEquals(0, count("sr"));
        assertEquals(1, count("diary"));

        confirm(dm, R.id.btn_init_diary_cf, R.string.ff_initproceed, true);
        assertEquals(0, count("diary"));
        assertFalse(note.exists());
        // After all three single resets, the baby registered by dataScreen is still there and the
        // screen stays open; only reset-all clears babies and restarts.
        assertEquals(1, count("fetus"));
        assertFalse(dm.isFinishing());

        // Tab index 3 of the screen's menu group should start GrowthActivity, which
        // SettingTest.assertStarted checks on the started intent.
        FetusTest.tab(dm, R.id.menugroup_dm, 3);
        SettingTest.assertStarted(dm, GrowthActivity.class);
    }

    /** Cancel on a second quit, after a confirmed reset, keeps the app on this screen. */
    @Test
    @Config(shadows = Host.PlatformDialogs.class)
    public void quitCancelAfterReset() {
        // The quit dialog is cancelled both before and after a confirmed reset, with
        // Host.PlatformDialogs installed as a shadow; the second Cancel must neither finish the
        // screen nor kill the process.
        DataManageActivity dm = dataScreen();
        cancelQuit(dm);
        confirm(dm, R.id.btn_init_record_cf, R.string.ff_initproceed, true);
        cancelQuit(dm);
        assertFalse(dm.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** The phone-number reset clears a number the user saved. */
    @Test
    public void savedPhoneNumberReset() {
        DataManageActivity dm = dataScreen();
        SharedPreferences prefs = dm.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // commit writes synchronously, so the number is stored before the screen reacts to the
        // tap.
        prefs.edit().putString("phone_number", "01098765432").commit();
        // The btn_init_all_cf button asks ff_initphonenum when the number comes from the
        // preferences.
        confirm(dm, R.id.btn_init_all_cf, R.string.ff_initphonenum, true);
        // The key is expected to hold an empty string rather than be removed; with a null default,
        // a removed key would read as null and fail this check.
        assertEquals("", prefs.getString("phone_number", null));
    }

    /** A number from the SIM is only shown, with OK alone, and nothing is reset. */
    @Test
    public void simPhoneNumberIsNotReset() {
        Context app = RuntimeEnvironment.getApplication();
        // The line number is given to the shadow TelephonyManager before the screen opens, and a
        // saved number is stored as well, so the SIM case is tested while a saved number exists.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
        SharedPreferences prefs = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
        prefs.edit().putString("phone_number", "01098765432").commit();
        DataManageActivity dm = dataScreen();
        dm.findViewById(R.id.btn_init_all_cf).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The message is ff_fixphonenum followed directly by the SIM number, with nothing between
        // them.
        assertEquals(dm.getString(R.string.ff_fixphonenum) + "01012345678", FetusTest.text(d, R.id.dialog_text));
        // With Cancel hidden, OK is the only answer offered.
        assertEquals(View.GONE, d.findViewById(R.id.dialog_btn_cancel).getVisibility());
        d.findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, the saved number is unchanged.
        assertEquals("01098765432", prefs.getString("phone_number", null));
    }

    /** Reset all empties every table, the hospital name and the stored pictures, takes back the reminders set with the system, then restarts the app through the splash. */
    @Test
    public void resetAllRestartsTheApp() {
        DataManageActivity dm = dataScreen();
        Applications.getInstance().setHospitalInfo("City Clinic", "555", "Main St");
        String uid = Applications.getInstance().getCurFetusUid();
        insert("photo", "pht_fetus_uid", uid, "pht_path", TEMP + "R2.jpg");
        insert("sr", "sr_item", "FL", "sr_value", "30");
        insert("diary", "dry_date", "20261215", "dry_memo", "walk");
        // The alarm_noti row links to reminder 1 through alarm_id, the same id registerAlarm is
        // given below.
        insert("alarm", "alarm_set_date", "2027-01-05 10:00:00");
        insert("alarm_noti", "alarm_id", "1", "noti_date", "2027-01-05 09:00:00");
        // the appointment screen sets the reminder with the system under the reminder row's id
        AlarmActivity.registerAlarm(dm, com.solrevio.util.Utils.timestampToDate("2027-01-05 09:00:00").getTime(), 1);
        File note = file(NOTE + "N2.jpg");
        File image = file("/data/data/com.solrevio.sonic/image/E2.jpg");
        File raw = file(TEMP + "R2.jpg");

        // The btn_backup_cf button asks ff_initproceed_all and, on OK, runs the full reset.
        confirm(dm, R.id.btn_backup_cf, R.string.ff_initproceed_all, true);
        // fetus is in the list because reset-all, unlike the single resets, removes the babies
        // too.
        for (String table : new String[] {"photo", "sr", "diary", "alarm", "alarm_noti", "fetus"}) {
            assertEquals(table, 0, count(table));
        }
        assertFalse(note.exists() || image.exists() || raw.exists());
        // The hospital name stored by setHospitalInfo must read back as an empty string.
        assertEquals("", Applications.getInstance().getHospitalName());
        // Finishing and a killed process are both expected here, the opposite of
        // quitCancelAfterReset.
        assertTrue(dm.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        AlarmManager am = (AlarmManager) dm.getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm is left: the reminder registered above has been cancelled, and the
        // restart alarm has been scheduled.
        assertEquals("only the restart is left", 1, shadowOf(am).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // RTC means a wall-clock time that does not wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The restart goes through SplashActivity with the request-background extra set to true.
        assertTrue(restart.getBooleanExtra("request-background", false));
    }

    // ---- helpers ----

    /** Starts the app, registers a baby, and opens Settings, then Data management. */
    static DataManageActivity dataScreen() {
        // registerFirst starts at the baby editor; filling it and pressing OK leads to
        // SonicActivity, and settings row 2 opens Data management.
        FetusEditActivity edit = FetusTest.registerFirst(Host.start());
        FetusTest.fill(edit, "Mia", Calendar.getInstance());
        FetusTest.click(edit, R.id.btn_ok_ff);
        SettingActivity settings = SettingTest.settings(Host.follow(edit, SonicActivity.class));
        SettingTest.row(settings, 2);
        return Host.follow(settings, DataManageActivity.class);
    }

    /** Taps a reset button, checks the question and answers OK or Cancel. */
    static void confirm(DataManageActivity dm, int button, int question, boolean ok) {
        // The tap is expected to show a dialog, so getLatestDialog returns that one; the question
        // is compared before answering so that a wrong button fails here rather than later.
        dm.findViewById(button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(dm.getString(question), FetusTest.text(d, R.id.dialog_text));
        d.findViewById(ok ? R.id.dialog_btn_ok : R.id.dialog_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the Quit tab and answers Cancel. */
    static void cancelQuit(DataManageActivity dm) {
        // Tab index 0 of menugroup_dm is Quit; its dialog is answered Cancel, and the looper is
        // idled so any posted result has run.
        FetusTest.tab(dm, R.id.menugroup_dm, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a row as the album, growth, diary or appointment screens would. */
    static void insert(String table, String... pairs) {
        ContentValues v = new ContentValues();
        // pairs alternates column name and value, for example ("sr_item", "HC", "sr_value", "120")
        // gives two columns; an odd count throws on pairs[i + 1]. Every value is stored as a
        // string.
        for (int i = 0; i < pairs.length; i += 2) v.put(pairs[i], pairs[i + 1]);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, so a positive result
        // proves the row was written.
        assertTrue(FetusTest.db().insert(table, null, v) > 0);
    }

    static long count(String table) {
        // Counts every row of the table, with no filter.
        return DatabaseUtils.queryNumEntries(FetusTest.db(), table);
    }

    static File file(String path) throws RuntimeException {
        File f = new File(path);
        // mkdirs creates the missing parent directories; createNewFile leaves an existing file as
        // it is, and the exists check still passes.
        f.getParentFile().mkdirs();
        try {
            f.createNewFile();
        } catch (java.io.IOException e) {
            // The IOException is wrapped in an unchecked exception so that tests without a throws
            // clause, such as resetAllRestartsTheApp, can call this method.
            throw new RuntimeException(e);
        }
        assertTrue(f.exists());
        return f;
    }
}
