/*
 * Drives the Wi-Fi receive screen from start to finish under Robolectric. Each test starts a
 * Scanner on Scanner.PORT with a set of dated files, then opens the receive screen from the main
 * screen's import button. Before that, a fetus, a scan result, a completed link and GPS are set
 * up. After a phone number is entered, pump runs the main looper until the screen's title or
 * dialog shows the outcome. On every round pump also sets the DHCP server address to loopback, so
 * the app's connection reaches the local Scanner. The tests then check the request the scanner
 * recorded, the album and SR rows stored for the current fetus, and side effects such as the Wi-Fi
 * profile and the hospital name.
 */
package com.solrevio.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.scanner.Scanner;
import com.solrevio.widget.MenuButtonGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Receiving from the scanner over Wi-Fi/TCP (DicomActivity), with the scanner stand-in as the peer. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * A fresh folder for each test holds the files the scanner serves; their modification times
     * are set on purpose by dated.
     */
    @Rule
    public TemporaryFolder in = new TemporaryFolder();
    private Scanner scanner;

    @After
    public void stopScanner() throws IOException {
        if (scanner != null) {
            scanner.close();
        }
    }

    @Test
    public void batchOverWifiFillsAlbumGrowthAndHospital() throws Exception {
        // Ages of 1000 to 4000 ms give each file its own modification time, one day and a bit in
        // the past; the SR date checked below comes from the measure file's time.
        File photo = jpeg(in.newFile("scan.jpg"), 320, 240, 1000);
        File movie = movie(in.newFile("heart.mp4"), 2000);
        File measure = text(in.newFile("week30.measure"), 3000, "1 EFW 3100", "1 FL 5.12", "1 HC 29.5");
        File hospital = text(in.newFile("clinic.hospital"), 4000, "Riverside Clinic", "555-0100", "1 Harbour Road");
        // The scanner already listens before the screen opens, so the app finds a peer as soon as
        // the phone number is accepted.
        scanner = new Scanner(photo, movie, measure, hospital).listen(Scanner.PORT);
        DicomActivity dicom = openReceive();

        enterPhone("5550123456");
        // pump returns false once its rounds run out, so a transfer that never finishes fails here
        // instead of blocking the run.
        assertTrue(pump(() -> title(dicom).equals(string(R.string.dc_title_complete))));

        // request(0) is the first request the scanner received. The checks expect 32 bytes, with
        // the label and number as ASCII from offset 2. %-16s pads on the right but never
        // truncates, so the label plus the number must fit in 16 characters for this to match.
        byte[] request = scanner.request(0);
        assertEquals(32, request.length);
        assertEquals(0x0A, request[0]);
        assertEquals(String.format("%-16s", string(R.string.dicom_added_to_phone_number) + "5550123456"),
                new String(request, 2, 16, StandardCharsets.US_ASCII));
        assertEquals(2, dicom.mProgressCount);
        String fetus = app().getCurFetusUid();
        // The album is expected to hold two items for this batch, while the measure file's three
        // lines become three SR rows under type "1".
        assertEquals(2, count(app().getDataManager().queryAlbumByFetusId(fetus)));
        Cursor sr = app().getDataManager().querySr(fetus, "1");
        assertEquals(3, sr.getCount());
        sr.moveToFirst();
        // SimpleDateFormat uses the host's default time zone. dated truncates the file time to
        // whole seconds, so the second-precision text compares exactly.
        String day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(measure.lastModified()));
        do {
            String item = sr.getString(sr.getColumnIndex("sr_item"));
            String value = sr.getString(sr.getColumnIndex("sr_value"));
            // EFW comes back as "3100.0" while FL and HC keep their text, so whole numbers are
            // stored in decimal form; the item name serves as the assertion message.
            assertEquals(item, item.equals("EFW") ? "3100.0" : item.equals("FL") ? "5.12" : "29.5", value);
            assertEquals(day, sr.getString(sr.getColumnIndex("sr_create_date")));
        } while (sr.moveToNext());
        sr.close();

        // the scanner's Wi-Fi profile is removed again once the batch is in
        assertTrue(wifi().getConfiguredNetworks().isEmpty());

        // tap sends a real down and up touch pair, so a handler on touch events fires as it would
        // on a device.
        tap(dicom.findViewById(R.id.imageview_dicom));
        Intent album = shadowOf(dicom).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), album.getComponent().getClassName());

        // A main screen started anew shows the first line of the batch's .hospital file as the
        // hospital name.
        SonicActivity main = Host.start();
        assertEquals("Riverside Clinic", ((TextView) main.findViewById(R.id.tv_hospital_name)).getText().toString());
    }

    @Test
    public void shortPhoneNumberIsRefused() throws Exception {
        // No scanner is started: the seven-digit number must be refused by the phone dialog
        // itself, which stays open with the limit message.
        openReceive();
        AlertDialog ask = enterPhone("5550123");
        assertTrue(ask.isShowing());
        assertEquals(string(R.string.phone_input_limit),
                ((TextView) ask.findViewById(R.id.phone_num_err)).getText().toString());
        // A refused number leaves nothing under phone_number in the setting preferences.
        assertEquals("", app().getSharedPreferences("setting", Context.MODE_PRIVATE).getString("phone_number", ""));
    }

    @Test
    public void emptyBatchSaysNothingToReceive() throws Exception {
        // A Scanner given no files serves an empty batch. The wait needs both the zero-data
        // message and the completed title at the same time.
        scanner = new Scanner().listen(Scanner.PORT);
        DicomActivity dicom = openReceive();
        enterPhone("5550123456");
        assertTrue(pump(() -> string(R.string.dc_err_tcp_zero_data).equals(shownText())
                && title(dicom).equals(string(R.string.dc_title_complete))));
        assertEquals(0, count(app().getDataManager().queryAlbumByFetusId(app().getCurFetusUid())));
    }

    @Test
    public void scannerClosingEarlySaysConnectionFailed() throws Exception {
        // cutAfter makes the scanner drop the connection after that many bytes, so the app sees
        // the transfer end before the batch is complete.
        scanner = new Scanner(jpeg(in.newFile("scan.jpg"), 320, 240, 1000)).cutAfter(15 + 22 + 100)
                .listen(Scanner.PORT);
        DicomActivity dicom = openReceive();
        enterPhone("5550123456");
        assertTrue(pump(() -> string(R.string.dc_err_tcp_connect).equals(shownText())));
        // The request did reach the scanner, so the failure comes later in the transfer, and
        // nothing partial is stored in the album.
        assertNotNull(scanner.request(0));
        assertFalse(title(dicom).equals(string(R.string.dc_title_complete)));
        assertEquals(0, count(app().getDataManager().queryAlbumByFetusId(app().getCurFetusUid())));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the empty picture as a device does: to nothing
    public void emptyItemDoesNotStopTheBatch() throws Exception {
        // The first item is an empty file named .jpg, since text was given no lines. Under native
        // graphics it decodes to no bitmap, yet the real photo after it must still be stored.
        scanner = new Scanner(text(in.newFile("blank.jpg"), 1000), jpeg(in.newFile("scan.jpg"), 320, 240, 2000))
                .listen(Scanner.PORT);
        DicomActivity dicom = openReceive();
        enterPhone("5550123456");
        assertTrue(pump(() -> title(dicom).equals(string(R.string.dc_title_complete))));
        assertEquals(1, count(app().getDataManager().queryAlbumByFetusId(app().getCurFetusUid())));
    }

    @Test
    public void wifiProfileRefusedSaysConnectionFailed() throws Exception {
        scanner = new Scanner(jpeg(in.newFile("scan.jpg"), 320, 240, 1000)).listen(Scanner.PORT);
        DicomActivity dicom = openReceive();
        // With addNetwork refused, the app never joins the scanner's network, so the scanner
        // records no request and request(0) stays null.
        shadowOf(wifi()).setAddNetworkFailure();
        enterPhone("5550123456");
        assertTrue(pump(() -> string(R.string.dc_err_tcp_connect).equals(shownText())));
        assertNull(scanner.request(0));
        assertFalse(title(dicom).equals(string(R.string.dc_title_complete)));
    }

    private static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** The main screen's import button with a fetus registered, the scanner's Wi-Fi in reach and GPS on. */
    private static DicomActivity openReceive() {
        // The order matters: layout and fetus come first, then the faked Wi-Fi and GPS state, and
        // only then the main screen, so everything is in place when import is tapped.
        Host.layOut();
        addFetus();
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // One scan result with the scanner's SSID and WPA2 security, together with a supplicant
        // state of COMPLETED, makes the phone look joined to that network.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("MobileExport", "02:00:00:00:91:04", "[WPA2-PSK-CCMP]", -40, 2437)));
        ShadowWifiInfo link = shadowOf(wifi.getConnectionInfo());
        link.setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SonicActivity main = Host.start();
        main.findViewById(R.id.tb_import).performClick();
        return Host.follow(main, DicomActivity.class);
    }

    private static AlertDialog enterPhone(String number) {
        // This takes whatever dialog opened last, so it must be called right after the screen
        // shows the phone prompt.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.dlgPhoneNumber)).setText(number);
        ask.findViewById(R.id.tel_btn_ok).performClick();
        return ask;
    }

    /** The scanner's DHCP server: once the link is up, the server address it gives is the loopback. */
    private static void dhcp() {
        DhcpInfo dhcp = ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        // Only a zero server address is replaced, so any address already set is kept. pump calls
        // this on every round, so the value is in place whenever the app reads it.
        if (dhcp != null && dhcp.serverAddress == 0) {
            byte[] a = InetAddress.getLoopbackAddress().getAddress();
            dhcp.serverAddress = (a[0] & 0xff) | (a[1] & 0xff) << 8 | (a[2] & 0xff) << 16 | (a[3] & 0xff) << 24;
        }
    }

    /** Runs the main thread while the app's threads work, until done (at most about 20 s). */
    static boolean pump(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 100 ms looper time plus 100 ms of real sleep. The sleep lets the app's
        // background threads and the scanner thread make progress between idles.
        for (int i = 0; i < 200; i++) {
            dhcp();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked after each idle, so one met on the first round returns
            // without any sleep.
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static void addFetus() {
        // The due date is set 100 days from now.
        Date due = new Date(System.currentTimeMillis() + 100L * 24 * 3600 * 1000);
        app().getDataManager().create(new FetusData("Mia", due));
    }

    /** A photo as the scanner saves it: a JPEG file made on this host. */
    static File jpeg(File file, int w, int h, long age) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(90, 120, 160));
        g.fillRect(0, 0, w, h);
        g.dispose();
        // ImageIO writes a real JPEG that the app can decode; a flat colour is enough content.
        ImageIO.write(image, "jpg", file);
        return dated(file, age);
    }

    /** A movie file as the scanner keeps it: an MP4 file-type box and an empty media box. */
    static File movie(File file, long age) throws IOException {
        Files.write(file.toPath(), new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                0, 0, 0, 8, 'm', 'd', 'a', 't'});
        return dated(file, age);
    }

    static File text(File file, long age, String... lines) throws IOException {
        // Files.write puts a line separator after every line, the last included; with no lines the
        // file is empty, which the blank.jpg case relies on.
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return dated(file, age);
    }

    private static File dated(File file, long age) {
        // Time is set one day plus age ms back, then truncated to whole seconds. With now at
        // 1,700,000,000,500 and age 1000: 1,699,913,599,500 becomes 1,699,913,599,000.
        file.setLastModified((System.currentTimeMillis() - 86400000L - age) / 1000 * 1000);
        return file;
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.dialog_title)).getText().toString();
    }

    /** The text of the dialog on top, if one is showing. */
    static String shownText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when there is no dialog, when it is hidden, or when it has no dialog_text
        // view. Callers compare expected.equals(shownText()), so null just keeps the wait going.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.dialog_text);
        return text == null ? null : text.getText().toString();
    }

    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events share down time t, and the up follows 50 ms later at the same point, so it
        // counts as a tap. Idling 500 ms then runs any click work posted with a delay.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static int count(Cursor cursor) {
        // The cursor is closed after counting, so callers can pass a query result inline.
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    static Applications app() {
        return (Applications) RuntimeEnvironment.getApplication();
    }

    static String string(int id) {
        return app().getString(id);
    }

    @Test
    public void closedReceiveScreenStopsWatchingForWifi() throws Exception {
        // This is the same start as openReceive, but with no scan results or link faked.
        Host.layOut();
        addFetus();
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SonicActivity main = Host.start();
        main.findViewById(R.id.tb_import).performClick();
        // The screen is built with a controller instead of being followed, so the test can drive
        // pause, stop and destroy itself.
        ActivityController<DicomActivity> receive =
                Robolectric.buildActivity(DicomActivity.class, Host.nextStarted(main)).setup();
        ((MenuButtonGroup) receive.get().findViewById(R.id.menugroup_di)).getItemAt(1).performClick();
        // After the menu's second item is tapped and the screen is torn down, no network callback
        // may remain registered with the ConnectivityManager.
        receive.pause().stop().destroy();
        ConnectivityManager conn = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(Collections.emptySet(), shadowOf(conn).getNetworkCallbacks());
    }
}
