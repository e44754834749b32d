/*
 * Checks the import of a content.dat batch that Scanner writes into Applications.PATH_USB_IMPORT.
 * One case has the file present when the app launches, others have it arrive while the USB watch
 * screen is open. For arrivals the test calls the watch screen's fileObserver with MOVED_TO or
 * CLOSE_WRITE once the file is complete, and ScannerTest.pump waits for the completed title.
 * scannerBatch builds one Scanner per test and reuses it, so every drop carries the same photo,
 * measure and hospital files. A last test hands a media-mounted intent to every receiver the
 * manifest declares.
 */
package com.solrevio.sonic;

import static com.solrevio.sonic.ScannerTest.app;
import static com.solrevio.sonic.ScannerTest.count;
import static com.solrevio.sonic.ScannerTest.pump;
import static com.solrevio.sonic.ScannerTest.string;
import static com.solrevio.sonic.ScannerTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;

import com.solrevio.scanner.Scanner;
import com.solrevio.widget.MenuButtonGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** Importing the scanner's batch from a USB drop (content.dat), and the storage receivers. */
@RunWith(RobolectricTestRunner.class)
public class UsbImportTest {

    @Rule
    public TemporaryFolder in = new TemporaryFolder();

    /**
     * This path lies outside the TemporaryFolder, so the rule never removes it; only the app's
     * import deletes it.
     */
    private final File dropped = new File(Applications.PATH_USB_IMPORT + "content.dat");
    private Scanner scanner;

    @Test
    public void contentDatAtStartIsImportedAndDeleted() throws Exception {
        Host.layOut();
        ScannerTest.addFetus();
        Host.start();
        // The drop is written after the main screen has started but before the launch, so the
        // splash finds it waiting.
        scannerBatch().writeContentDat(dropped);

        UsbImportActivity usb = launchWithDrop();

        assertTrue(pump(() -> title(usb).equals(string(R.string.dc_title_complete))));
        assertImported();
    }

    @Test
    public void contentDatMovedInWhileOnUsbIsImported() throws Exception {
        UmsStorageImportActivity ums = openWatch();
        moveIn(ums);

        assertTrue(pump(() -> title(ums).equals(string(R.string.dc_title_complete))));
        assertImported();
    }

    @Test
    public void contentDatCopiedInWhileOnUsbIsImportedOnceWritten() throws Exception {
        UmsStorageImportActivity ums = openWatch();
        // A host copies content.dat into the folder: the file is created, then written, then closed.
        try (OutputStream out = new FileOutputStream(dropped)) {
            // Looper time and real time pass while the file is still empty and open, giving the
            // screen a chance to react too early before the batch is written.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(500);
            out.write(scannerBatch().batch());
        }
        // The event is sent only after the stream has closed, as CLOSE_WRITE would be.
        ums.fileObserver.onEvent(FileObserver.CLOSE_WRITE, dropped.getName());

        assertTrue(pump(() -> title(ums).equals(string(R.string.dc_title_complete))));
        assertImported();
    }

    @Test
    public void menuTapWhileImportReportsAreQueuedLeavesTheScreen() throws Exception {
        // Plugged value 2 is BatteryManager.BATTERY_PLUGGED_USB; it is the same sticky broadcast
        // openWatch sends, so the later import tap leads to the watch screen.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 2));
        Host.layOut();
        ScannerTest.addFetus();
        Host.start();
        scannerBatch().writeContentDat(dropped);
        UsbImportActivity usb = launchWithDrop();
        // The same batch is imported twice, first through the USB import screen and then through
        // the watch screen, so the album ends with two items.
        importThenTapMain(usb);

        SonicActivity main = Host.follow(usb, SonicActivity.class);
        main.findViewById(R.id.tb_import).performClick();
        UmsStorageImportActivity ums = Host.follow(main, UmsStorageImportActivity.class);
        moveIn(ums);
        importThenTapMain(ums);
        assertEquals(SonicActivity.class.getName(), Host.nextStarted(ums).getComponent().getClassName());
        assertEquals(2, count(app().getDataManager().queryAlbumByFetusId(app().getCurFetusUid())));
    }

    @Test
    public void storageReceiversToastTheAction() throws Exception {
        Host.start();
        // Delivered as the system delivers to receivers declared in the manifest (Robolectric's own
        // sendBroadcast leaves out the filters' data scheme, so it would match no media broadcast).
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File("/sdcard")));
        // queryBroadcastReceivers matches the manifest filters including the file scheme. Each
        // match is created by class name and called directly, and exactly two toasts must result:
        // the bare action and the action with the tester2 prefix.
        for (ResolveInfo declared : app().getPackageManager().queryBroadcastReceivers(mounted, 0)) {
            ((BroadcastReceiver) Class.forName(declared.activityInfo.name).newInstance()).onReceive(app(), mounted);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(Intent.ACTION_MEDIA_MOUNTED));
        assertTrue(ShadowToast.showedToast("tester2 : " + Intent.ACTION_MEDIA_MOUNTED));
    }

    /** The app launched while content.dat waits in the folder: the splash opens the USB import. */
    private static UsbImportActivity launchWithDrop() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Two seconds of main-looper time run the splash's queued work until it starts the USB
        // import.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Host.follow(splash, UsbImportActivity.class);
    }

    /** Lets the import run to its end while the screen's reports of it wait in the queue, then taps Main. */
    private void importThenTapMain(Activity screen) throws InterruptedException {
        // A short idle starts the import. The loop then waits up to about 20 s, without idling,
        // for content.dat to be deleted, so the screen's reports are still queued when Main is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < 200 && dropped.exists(); i++) {
            Thread.sleep(100);
        }
        ((MenuButtonGroup) screen.findViewById(R.id.menugroup_di)).getItemAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen's import button while the phone is plugged in over USB, with a fetus registered. */
    private static UmsStorageImportActivity openWatch() {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 2));
        Host.layOut();
        ScannerTest.addFetus();
        SonicActivity main = Host.start();
        main.findViewById(R.id.tb_import).performClick();
        return Host.follow(main, UmsStorageImportActivity.class);
    }

    /**
     * The host writes content.dat beside the folder and renames it in. A device's kernel reports that
     * as MOVED_TO, and a file written in place as CREATE and then CLOSE_WRITE; Robolectric's watcher
     * reports only creates, changes and deletes, so the tests deliver those two events themselves.
     */
    private void moveIn(UmsStorageImportActivity ums) throws Exception {
        // The file is written in the drop folder's parent and then moved atomically, so the folder
        // never holds a partly written content.dat.
        File staged = new File(dropped.getParentFile().getParentFile(), "content.dat");
        scannerBatch().writeContentDat(staged);
        Files.move(staged.toPath(), dropped.toPath(), StandardCopyOption.ATOMIC_MOVE);
        ums.fileObserver.onEvent(FileObserver.MOVED_TO, dropped.getName());
    }

    private Scanner scannerBatch() throws Exception {
        // Built on first use and then reused, so every drop in one test carries the same batch;
        // its files come from the per-test folder.
        return scanner != null ? scanner : (scanner = new Scanner(ScannerTest.jpeg(in.newFile("scan.jpg"), 320, 240, 1000),
                ScannerTest.text(in.newFile("week30.measure"), 2000, "1 EFW 3100", "1 FL 5.12", "1 HC 29.5"),
                ScannerTest.text(in.newFile("clinic.hospital"), 3000, "Riverside Clinic", "555-0100", "1 Harbour Road")));
    }

    private void assertImported() {
        String fetus = app().getCurFetusUid();
        // Expected: one album item for the photo, three SR rows from the measure lines, the
        // hospital name from the .hospital file, and the dropped file deleted.
        assertEquals(1, count(app().getDataManager().queryAlbumByFetusId(fetus)));
        assertEquals(3, count(app().getDataManager().querySr(fetus, "1")));
        assertEquals("Riverside Clinic", app().getHospitalName());
        assertFalse(dropped.exists());
    }
}
