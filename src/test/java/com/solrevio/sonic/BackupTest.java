/*
 * Robolectric tests reach the backup menu through the settings screen and run its export and
 * import screens, each of which does its work on a thread that the tests join before idling the
 * main looper. Export writes backupHeader.dat, a serialized BackupProtocol, and backupData.dat,
 * which holds the database bytes followed by each photo in the header's order, into the backup
 * directory. Import reads the same two files from the restore directory, so tests copy them there
 * first. They then check the fetus list, settings, photo files and rescheduled alarms. The error
 * tests corrupt the restore files or the reported free space, then check which dialog is shown and
 * that the data is unchanged.
 */
package com.solrevio.sonic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevio.data.AlarmData;
import com.solrevio.data.FetusData;
import com.solrevio.data.NotiData;
import com.solrevio.dicomservice.BackupProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The settings menu's backup row: export and import of the app's data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {

    /**
     * Checked below to name the same file as getDatabasePath("photo.db"), and recorded as such in
     * the header.
     */
    static final String PHOTO_DB = "/data/data/com.solrevio.sonic/databases/photo.db";
    /**
     * Export writes here, and RESTORE is where import reads; copyBackupToRestore fills RESTORE
     * from this directory.
     */
    static final File BACKUP = new File("/sdcard/medison/backup/");
    static final File RESTORE = new File("/sdcard/medison/restore/");

    @Test
    public void menuRowsOpenExportAndImport() throws Exception {
        // Tapping a row starts a screen from the menu, so a fresh menu is opened before the second
        // row is tapped.
        DataBackupActivity menu = openBackupMenu();
        Host.picture(menu, "databackup");
        ListView rows = (ListView) menu.findViewById(R.id.listview_st);
        assertEquals(getString(R.string.exportactivity_export), text(rows.getChildAt(0), R.id.category_hl_item_text));
        assertEquals(getString(R.string.importactivity_import), text(rows.getChildAt(1), R.id.category_hl_item_text));
        tapRow(menu, 0);
        assertEquals(BackupExportActivity.class.getName(), Host.nextStarted(menu).getComponent().getClassName());

        menu = openBackupMenu();
        tapRow(menu, 1);
        assertEquals(BackupImportActivity.class.getName(), Host.nextStarted(menu).getComponent().getClassName());
    }

    @Test
    public void exportWritesTheDatabaseAndEveryPhotoIntoTheBackupFiles() throws Exception {
        Applications app = registerFetus();
        DataBackupActivity menu = openBackupMenu();
        addPhotosAndReminder(app);
        BackupExportActivity export = export(menu);
        Host.picture(export, "export");
        assertEquals(getString(R.string.exportactivity_export_complete), text(export, R.id.dialog_title));
        assertEquals(getString(R.string.export_backup_file_created), text(export, R.id.dialog_subtitle));

        // the literal database path is the app's real database
        assertEquals(app.getDatabasePath("photo.db").getCanonicalPath(), new File(PHOTO_DB).getCanonicalPath());
        BackupProtocol header;
        // The header is a Java-serialized BackupProtocol object.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(BACKUP, "backupHeader.dat")))) {
            header = (BackupProtocol) in.readObject();
        }
        assertEquals(PHOTO_DB, header.db.filePath);
        assertEquals(0, header.mainFetusIndex);
        // Matches the main photo id 2 set in addPhotosAndReminder.
        assertEquals(2, header.mainPhotoId);
        assertEquals("Rose Clinic", header.hospitalName);
        // the data file is the database followed by each photo, as the header lists them
        byte[] data = Files.readAllBytes(new File(BACKUP, "backupData.dat").toPath());
        // A SQLite file starts with "SQLite format 3", so these bytes show that the data file
        // begins with the database.
        assertEquals("SQLite format 3", new String(data, 0, 15, "US-ASCII"));
        // For a database of D bytes and photos of p1 and p2 bytes, photo 1 is read at D and photo
        // 2 at D + p1. The walk must end exactly at the file's length.
        int offset = header.db.contentSizeInBytes;
        HashSet<String> paths = new HashSet<>();
        for (BackupProtocol.BackupFileHeader photo : header.photos) {
            byte[] file = Files.readAllBytes(new File(photo.filePath).toPath());
            assertArrayEquals(file, java.util.Arrays.copyOfRange(data, offset, offset + photo.contentSizeInBytes));
            offset += photo.contentSizeInBytes;
            paths.add(photo.filePath);
        }
        assertEquals(data.length, offset);
        // The header lists every photo the data manager lists, and only those; after the two
        // pictures are added, that is four paths.
        assertEquals(new HashSet<>(app.getDataManager().getAllPhotos()), paths);
        assertEquals(4, paths.size());
    }

    @Test
    public void importBringsBackTheFetusPhotosSettingsAndReminders() throws Exception {
        Applications app = registerFetus();
        DataBackupActivity menu = openBackupMenu();
        addPhotosAndReminder(app);
        List<String> photos = app.getDataManager().getAllPhotos();
        Map<String, byte[]> files = new TreeMap<>();
        for (String p : photos) files.put(p, Files.readAllBytes(new File(p).toPath()));
        // Read before the export so the restored alarm can be compared with the original trigger
        // time.
        long reminder = firstReminderTime(app);
        BackupExportActivity export = export(menu);

        // the data changes after the backup: another fetus, other settings, photos lost
        app.getDataManager().deleteFetusInfo("k1");
        app.getDataManager().create(new FetusData("k2", "Noa", new Date()));
        app.setFetusPropIndex(0);
        app.setHospitalInfo("Other Clinic", "", "");
        app.setMainPhotoId(9);
        app.getDataManager().deleteAlarm();
        // The photo files are deleted, so the import must rewrite them from the data file.
        for (String p : photos) new File(p).delete();
        // the user copies the backup into restore/
        copyBackupToRestore();
        // Cleared so the count below sees only the alarms the import schedules.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().clear();

        // back(export) returns to the menu, and importFrom taps its import row.
        BackupImportActivity restore = importFrom(back(export));
        Host.picture(restore, "restore");
        assertEquals(getString(R.string.importactivity_import_complete), text(restore, R.id.dialog_title));
        assertEquals(getString(R.string.import_backup_file_restored), text(restore, R.id.dialog_subtitle));

        assertEquals(1, app.getFetusDataList().size());
        assertEquals("Mia", app.getFetusDataList().get(0).name);
        assertEquals("k1", app.getCurFetusUid());
        assertEquals("Rose Clinic", app.getHospitalName());
        assertEquals(2, app.getMainPhotoId());
        assertEquals(new HashSet<>(photos), new HashSet<>(app.getDataManager().getAllPhotos()));
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            assertArrayEquals(f.getValue(), Files.readAllBytes(new File(f.getKey()).toPath()));
        }
        // the future reminder is registered again with AlarmManager, for AlarmReceiver
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The restored alarm keeps the reminder's original trigger time.
        assertEquals(reminder, alarms.get(0).triggerAtTime);
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // The alarm's saved intent must target AlarmReceiver and carry an alarm_code of 10.
        assertEquals(10, fired.getIntExtra("alarm_code", 0));
    }

    @Test
    public void importWithoutBackupFilesChangesNothing() throws Exception {
        Applications app = registerFetus();
        // No export runs in this test, so no backup files have been put in restore/.
        BackupImportActivity restore = importFrom(openBackupMenu());
        assertEquals(getString(R.string.import_collect_info), text(restore, R.id.dialog_title));
        assertEquals(getString(R.string.import_guide), text(restore, R.id.dialog_subtitle));
        // Passes when there is no dialog or the latest one is hidden.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Mia", app.getFetusDataList().get(0).name);
    }

    @Test
    public void importErrorsShowTheirDialogAndKeepTheData() throws Exception {
        Applications app = registerFetus();
        BackupExportActivity export = export(openBackupMenu());
        copyBackupToRestore();

        // too little free space on the storage
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // Import must refuse before changing anything, so the fetus list stays as it was.
        BackupImportActivity restore = importFrom(back(export));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(getString(R.string.import_err_free_space), text(error.getWindow().getDecorView(), R.id.dialog_text));
        assertEquals("Mia", app.getFetusDataList().get(0).name);
        // OK on each error dialog leads back to the backup menu, and the next case starts from
        // that menu.
        error.findViewById(R.id.dialog_btn_ok).performClick();
        idle();
        DataBackupActivity menu = Host.follow(restore, DataBackupActivity.class);

        // a header that is not a backup
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), Host.FREE_BLOCKS, Host.FREE_BLOCKS, Host.FREE_BLOCKS);
        // Plain ASCII bytes are not an object stream, and import reports this as the I/O error.
        Files.write(new File(RESTORE, "backupHeader.dat").toPath(), "not a backup".getBytes("US-ASCII"));
        restore = importFrom(menu);
        error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(getString(R.string.import_err_io_system), text(error.getWindow().getDecorView(), R.id.dialog_text));
        assertEquals("Mia", app.getFetusDataList().get(0).name);
        error.findViewById(R.id.dialog_btn_ok).performClick();
        idle();
        menu = Host.follow(restore, DataBackupActivity.class);

        // a header that holds some other object than a backup
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(RESTORE, "backupHeader.dat")))) {
            // The stream is valid, but its object is a String, which fails when read as a
            // BackupProtocol and gives the serialize error.
            out.writeObject("backup");
        }
        // The data file copied earlier stays in restore/ through all three cases; only the header
        // changes.
        importFrom(menu);
        error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(getString(R.string.import_err_serialize), text(error.getWindow().getDecorView(), R.id.dialog_text));
        assertEquals("Mia", app.getFetusDataList().get(0).name);
    }

    /** A data file cut short (its copy into restore/ broke off) ends in the system error without leaving the file it was restoring half written. */
    @Test
    public void importOfACutDataFileLeavesNoHalfFile() throws Exception {
        Applications app = registerFetus();
        DataBackupActivity menu = openBackupMenu();
        addPhotosAndReminder(app);
        BackupExportActivity export = export(menu);
        copyBackupToRestore();
        BackupProtocol header;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(RESTORE, "backupHeader.dat")))) {
            header = (BackupProtocol) in.readObject();
        }
        // The last photo listed is the last slice of the data file.
        BackupProtocol.BackupFileHeader last = header.photos.get(header.photos.size() - 1);
        try (RandomAccessFile data = new RandomAccessFile(new File(RESTORE, "backupData.dat"), "rw")) {
            // Cutting half the last photo's size shortens only that slice: a last photo of 1000
            // bytes loses 500.
            data.setLength(data.length() - last.contentSizeInBytes / 2);
        }

        importFrom(back(export));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(getString(R.string.import_err_io_system), text(error.getWindow().getDecorView(), R.id.dialog_text));
        // This photo existed before the import, since it was added and exported, so the import
        // must have removed it rather than leave it partly written.
        assertFalse(new File(last.filePath).exists());
    }

    /** Leaving through the menu while the import still runs opens that screen; the import's later updates find no screen. */
    @Test
    public void menuTabDuringImportLeavesTheScreen() throws Exception {
        Applications app = registerFetus();
        BackupExportActivity export = export(openBackupMenu());
        copyBackupToRestore();
        DataBackupActivity menu = back(export);
        // the database is busy, so the import waits at its first database step
        app.getDataManager().db.beginTransaction();
        tapRow(menu, 1);
        BackupImportActivity restore = Host.follow(menu, BackupImportActivity.class);
        // Tab 1 of the import screen's menu is tapped while the import thread is still waiting.
        FetusTest.tab(restore, R.id.menugroup_di, 1);
        // Releasing the lock lets the import go on. The join and idle then run its later updates
        // after the screen has finished.
        app.getDataManager().db.endTransaction();
        restore.thread.join();
        idle();
        assertTrue(restore.isFinishing());
        // The tab started the main screen.
        assertEquals(SonicActivity.class.getName(), Host.nextStarted(restore).getComponent().getClassName());
    }

    /** Lays the host out and registers a fetus as the fetus screen does. */
    static Applications registerFetus() {
        Host.layOut();
        Applications app = Applications.getInstance();
        // The due date lies 90 days ahead, and 86400_000L makes the product a long.
        app.getDataManager().create(new FetusData("k1", "Mia", new Date(System.currentTimeMillis() + 90 * 86400_000L)));
        app.setFetusPropIndex(0);
        return app;
    }

    /** Two album photos, the hospital, the main photo, and an appointment with a reminder tomorrow. */
    static void addPhotosAndReminder(Applications app) {
        for (int color : new int[] {Color.RED, Color.BLUE}) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(color);
            // Each add must report success, or the test stops here.
            assertTrue(app.addImagesOnTime(picture, DataManager.SOURCE_TYPE_CAMERA, DataManager.STORE_TYPE_ALBUM, new Date(), new Date()));
        }
        app.setHospitalInfo("Rose Clinic", "", "");
        // The export test expects main photo id 2 in the header.
        app.setMainPhotoId(2);
        NotiData reminder = new NotiData();
        reminder.notiOption = 0;
        // The reminder fires one day ahead and the appointment falls two days ahead, so both are
        // still in the future when the import reschedules them.
        reminder.notiDate = new Date(System.currentTimeMillis() + 86400_000L);
        HashSet<NotiData> reminders = new HashSet<>();
        reminders.add(reminder);
        // A positive value from create means the alarm row was stored.
        assertTrue(app.getDataManager().create(new AlarmData(new Date(System.currentTimeMillis() + 2 * 86400_000L), reminders)) > 0);
    }

    static long firstReminderTime(Applications app) {
        // Expects at least one active reminder row, because getString on an empty cursor throws.
        android.database.Cursor c = app.getDataManager().queryActiveAlarmNoti();
        c.moveToFirst();
        // noti_date is stored as a timestamp string and parsed back to milliseconds.
        long time = com.solrevio.util.Utils.timestampToDate(c.getString(c.getColumnIndex("noti_date"))).getTime();
        c.close();
        return time;
    }

    /** Starts the app and opens the backup menu as the settings menu's backup row does. */
    /** Main screen, the Settings tab, then its backup row. */
    static DataBackupActivity openBackupMenu() {
        // Row 4 of the settings list opens the backup menu.
        SettingActivity settings = SettingTest.settings(Host.start());
        SettingTest.row(settings, 4);
        return Host.follow(settings, DataBackupActivity.class);
    }

    static void tapRow(DataBackupActivity menu, int row) {
        ListView rows = (ListView) menu.findViewById(R.id.listview_st);
        // The row must be laid out, because its child view is passed. The position equals the
        // child index while the list shows its top.
        rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
    }

    static BackupExportActivity export(DataBackupActivity menu) throws InterruptedException {
        tapRow(menu, 0);
        BackupExportActivity export = Host.follow(menu, BackupExportActivity.class);
        // Joining the export thread makes the two files complete, and idling then runs the UI
        // updates it posted.
        export.thread.join();
        idle();
        return export;
    }

    static BackupImportActivity importFrom(DataBackupActivity menu) throws InterruptedException {
        tapRow(menu, 1);
        BackupImportActivity restore = Host.follow(menu, BackupImportActivity.class);
        // Joining the import thread ends its work, and idling then shows its result or error
        // dialog.
        restore.thread.join();
        idle();
        return restore;
    }

    /** Back from an export or import screen returns to the backup menu. */
    static DataBackupActivity back(android.app.Activity screen) {
        // onBackPressed starts the backup menu, which follow then returns.
        screen.onBackPressed();
        return Host.follow(screen, DataBackupActivity.class);
    }

    static void copyBackupToRestore() throws Exception {
        // REPLACE_EXISTING lets a later copy overwrite files left by an earlier one.
        RESTORE.mkdirs();
        for (String name : new String[] {"backupHeader.dat", "backupData.dat"}) {
            Files.copy(new File(BACKUP, name).toPath(), new File(RESTORE, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String getString(int id) {
        return Applications.getInstance().getString(id);
    }

    static String text(android.app.Activity activity, int id) {
        // The two overloads read a text view from an activity or from any root view, such as a
        // dialog's decor view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
