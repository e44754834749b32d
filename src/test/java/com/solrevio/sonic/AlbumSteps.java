/*
 * Shared helpers that set up app state (a current fetus, stored photos, MIME mappings), drive
 * screens by tapping and running the main looper, answer outgoing result requests, and read back
 * the album table and drawn views. Most actions end in idle(), so work posted to the main looper
 * has run before a test looks at the outcome. ids() and paths() read the same updateSafeAlbumPhoto
 * cursor, so their lists line up index by index with each other and with the viewer's order.
 * same() compares colours with a tolerance because pictures pass through lossy JPEG on the way.
 */
package com.solrevio.sonic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.widget.MenuButtonGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Steps the album, viewer and editor tests share. */
final class AlbumSteps {

    private AlbumSteps() {
    }

    static Applications app() {
        // The cast holds only while the application class is Applications; any other class makes
        // it throw ClassCastException.
        return (Applications) RuntimeEnvironment.getApplication();
    }

    /** The device's MIME table for the files the other apps hand over. */
    static void mimeTypes() {
        // These two mappings let lookups by the .jpg and .mp4 extensions of the files written here
        // yield a MIME type.
        ShadowMimeTypeMap map = shadowOf(MimeTypeMap.getSingleton());
        map.addExtensionMimeTypeMapping("jpg", "image/jpeg");
        map.addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    /** A registered fetus (as the fetus editor stores one), made the current one. */
    static void fetus() {
        // The due date lies 90 days ahead: 90L * 86400000L = 7,776,000,000 ms, which exceeds
        // Integer.MAX_VALUE, so the L suffixes keep the product in long arithmetic.
        app().dataManager.create(new FetusData("Baby", new Date(System.currentTimeMillis() + 90L * 86400000L)));
        app().getCurFetusUid();
        app().getCurFetusUid();
        // Running mimeTypes() here means every caller that registers a fetus also gets the MIME
        // table.
        mimeTypes();
    }

    /** A photo of one colour as the scanner's receive stores it, captured at the given time. */
    static long photo(int color, long captured) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // The capture time is passed for both dates, so ordering by either date gives the same
        // result.
        return app().dataManager.addSingleFrameImage(b, "D", 1, new Date(captured), new Date(captured));
    }

    /** The album's photo ids in the viewer's order. */
    static List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        // An empty album gives an empty list, because moveToFirst fails and isAfterLast is already
        // true. The cursor is closed below, so callers get only the copied ids.
        Cursor c = app().updateSafeAlbumPhoto();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ids.add(c.getInt(c.getColumnIndex("_id")));
        }
        c.close();
        return ids;
    }

    /** Writes a JPEG of one colour, as a camera or gallery app leaves one under /sdcard. */
    static File jpeg(String path, int color) throws IOException {
        File file = new File(path);
        // The path must name a parent directory, and mkdirs creates it so the output stream can
        // open.
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 is lossy, so colours read back are near the one written but not
            // equal to it; compare them with same().
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Writes a JPEG of one colour through the URI, as a camera app fills the EXTRA_OUTPUT it is given. */
    static void jpeg(Uri output, int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // The stream comes from the content resolver, so this works for any URI the resolver can
        // open, such as one from a file provider.
        try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Taps the bottom menu's album tab of the main screen and returns the album. */
    static HistoryActivity album(SonicActivity main) throws Exception {
        ((MenuButtonGroup) main.findViewById(R.id.menugroup_mn)).getItemAt(2).performClick();
        return Host.follow(main, HistoryActivity.class);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets posted work run first, such as dialogs shown or activities
        // started by the handler.
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last intent started for a result (plain starts are listed too, with request code -1). */
    static Intent request(Activity activity) {
        ShadowActivity.IntentForResult started;
        do {
            // Plain starts (request code -1) are skipped. Each call takes entries off the shadow's
            // queue, so a result request must still be pending, and a second call finds the next
            // one.
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started.requestCode == -1);
        return started.intent;
    }

    /** Answers the activity's last request for a result as the other app does. */
    static void answer(Activity activity, Uri data) {
        Intent request = request(activity);
        // A null URI sends no result intent at all, which is how a camera that wrote to
        // EXTRA_OUTPUT answers.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data == null ? null : new Intent().setData(data));
        idle();
    }

    /** The colour at the middle of a shown view, as drawn. */
    static int centre(View view) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw. For a 64 by 48 view, the pixel read is (32, 24).
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Every shown text under the view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Only text views that are shown and non-empty are kept, visiting the parent first and
        // then its children in index order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The text of the dialog on screen. */
    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    /** Presses the shown dialog's OK button. */
    static void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        idle();
    }

    /** The album's rows' pht_path values, in the viewer's order. */
    static List<String> paths() {
        List<String> paths = new ArrayList<>();
        // This reads the same cursor as ids(), so paths().get(i) belongs to ids().get(i).
        Cursor c = app().updateSafeAlbumPhoto();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            paths.add(c.getString(c.getColumnIndex("pht_path")));
        }
        c.close();
        return paths;
    }

    static boolean same(int a, int b) {
        // Each channel may differ by up to 23, and alpha is ignored. Pure red against a decoded
        // (250, 6, 3) differs by 5, 6 and 3, so it counts as the same; (230, 0, 0) differs by 25
        // in red, so it does not.
        return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
                && Math.abs(Color.blue(a) - Color.blue(b)) < 24;
    }
}
