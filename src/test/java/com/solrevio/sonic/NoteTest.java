/*
 * Exercises a day's note reached from the diary: the memo editor, the four sources of the
 * add-picture menu, preview and delete from the strip, and stepping between days. Each test opens
 * the note through Host.start and the diary tab, plays the started activity by handing its result
 * back with receiveResult, and reads the day's stored row back through the data manager by its
 * yyyyMMdd key. Picture columns hold paths each followed by "|": a single entry is its path plus
 * one separator, and lists are split on "|". Copies made off the main thread are waited for with
 * await.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.widget.HorizontialListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** A day's note: the memo through the editor, pictures and movies from the four sources, preview and delete, day to day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.PlatformDialogs.class)
public class NoteTest {

    /**
     * Key of today's diary row, in the yyyyMMdd form rows are stored under; computed once when the
     * class loads.
     */
    static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /** Diary tab, then "write today's note". */
    static NoteActivity openToday(SonicActivity main) {
        // The diary's write button starts today's note, and follow opens it with its permissions
        // granted.
        DiaryActivity diary = DiaryTest.openDiary(main);
        diary.findViewById(R.id.menu_dr_write).performClick();
        return Host.follow(diary, NoteActivity.class);
    }

    /** A finger tap in the middle of the view. */
    static void tap(View v, float x) {
        // Down and up share one down time 40 ms apart, well under a long press, so this reads as a
        // tap; y is always the view's vertical middle and x is the caller's.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
        // Settling lets whatever the tap posted run before the caller reads the result.
        DiaryTest.settle();
    }

    /** "Add picture", then the menu item at index; returns the intent the note started. */
    static Intent choose(NoteActivity note, int item) {
        note.findViewById(R.id.add_picture_nt).performClick();
        // Item indices used below: 0 album, 1 gallery, 2 camera, 3 recorder, as the assertions on
        // each started intent show.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        // The note starts its source for a result, so the intent is taken from the for-result
        // queue, which also removes it.
        return shadowOf(note).getNextStartedActivityForResult().intent;
    }

    static File jpeg(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        // A small solid-blue 64×48 image at quality 90, enough to be a decodable JPEG.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** A column of today's diary row, or null. */
    static String today(String column) {
        return day(TODAY, column);
    }

    /** A column of the diary row of a day (yyyyMMdd), or null. */
    static String day(String date, String column) {
        // searchDiaryDataId gives -1 when the day has no row, so every column of an unwritten day
        // reads as null.
        int id = DiaryTest.app().searchDiaryDataId(date);
        if (id == -1) return null;
        Cursor c = DiaryTest.app().dataManager.queryDiary(id);
        // The id came from the search, so the cursor is expected to hold that row; moveToFirst
        // must come before any read.
        c.moveToFirst();
        // A column that was never set reads back as null.
        String v = c.getString(c.getColumnIndex(column));
        c.close();
        return v;
    }

    /** Waits for the note's worker or copy thread, letting the main thread run what they hand it. */
    static void await(java.util.function.BooleanSupplier done) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s, settling the main thread each round; real
        // sleeps are needed because the copy runs on its own thread.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            DiaryTest.settle();
        }
        // Fails if the condition never held; the extra 200 ms and settle let work handed over
        // right after the condition turned true reach the main thread.
        assertTrue(done.getAsBoolean());
        Thread.sleep(200);
        DiaryTest.settle();
    }

    static HorizontialListView strip(NoteActivity note) {
        return note.findViewById(R.id.hlistview);
    }

    static String count(NoteActivity note) {
        return ((TextView) note.findViewById(R.id.tv_photo_count)).getText().toString();
    }

    @Test
    public void memoSavedThroughTheEditorIsListedAndMarked() throws Exception {
        NoteActivity note = openToday(Host.start());
        View memo = note.findViewById(R.id.textfield);
        // A tap in the middle of the memo field opens the editor.
        tap(memo, memo.getWidth() / 2f);
        NoteInputActivity input = Host.follow(note, NoteInputActivity.class);
        ((EditText) input.findViewById(R.id.ti_edit)).setText("First kick\nat night");
        // Saves target/screens/note_input.png for viewing; nothing compares it.
        Host.picture(input, "note_input");
        input.findViewById(R.id.ti_ok).performClick();
        assertTrue(input.isFinishing());
        // Finishing the editor does not deliver its result here, so its result code and intent are
        // passed to the note by hand, with the editor's own intent as the request.
        shadowOf(note).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        // The stored memo carries a newline after the text, so only its start is compared.
        assertTrue(today("dry_memo").startsWith("First kick\nat night\n"));
        assertTrue(((TextView) memo).getText().toString().startsWith("First kick\nat night\n"));

        // Back from the note starts the diary again, and follow opens it.
        note.onBackPressed();
        DiaryActivity diary = Host.follow(note, DiaryActivity.class);
        DiaryTest.settle();
        GridView grid = diary.findViewById(R.id.grid_calendar_dr);
        // Today's calendar cell shows a memo mark that has a background.
        assertNotNull(DiaryTest.mark(grid, DiaryTest.cellOf(grid, TODAY), R.id.calendar_item_memo).getBackground());
        diary.findViewById(R.id.btn_listmode_dr).performClick();
        DiaryTest.settle();
        View row = ((ListView) diary.findViewById(R.id.listview_dr)).getChildAt(0);
        // In list mode the row shows the memo without the trailing newline.
        assertEquals("First kick\nat night", ((TextView) row.findViewById(R.id.memo_dr_item)).getText().toString());
    }

    @Test
    public void editorCancelReturnsNothing() throws Exception {
        NoteActivity note = openToday(Host.start());
        note.findViewById(R.id.add_memo_nt).performClick();
        NoteInputActivity input = Host.follow(note, NoteInputActivity.class);
        ((EditText) input.findViewById(R.id.ti_edit)).setText("not this");
        input.findViewById(R.id.ti_cancel).performClick();
        assertTrue(input.isFinishing());
        // Cancel sets RESULT_CANCELED with no data, and delivering that leaves today with no memo.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
        shadowOf(note).receiveResult(input.getIntent(), Activity.RESULT_CANCELED, null);
        assertNull(today("dry_memo"));
    }

    @Test
    public void albumPictureLandsInBothListsAndTheStrip() throws Exception {
        SonicActivity main = Host.start();
        // A fetus is created and selected, then one single-frame scan is added to the album; its
        // id, narrowed to int, is what the album answer carries.
        DiaryTest.app().dataManager.create(new FetusData("Baby", new Date()));
        DiaryTest.app().setFetusPropIndex(0);
        Bitmap scan = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        int photo = (int) DiaryTest.app().dataManager.addSingleFrameImage(scan, "S", 1, new Date(), new Date());
        NoteActivity note = openToday(main);

        Intent album = choose(note, 0);
        assertEquals(SelectFetalPhotoActivity.class.getName(), album.getComponent().getClassName());
        // The album is started with operation 0.
        assertEquals(0, album.getIntExtra("operation", -1));
        // Mimics the album's answer: its own intent plus the ticked photo ids under
        // "selectedFetalPhotos".
        Intent ticked = new Intent(album).putIntegerArrayListExtra("selectedFetalPhotos", new ArrayList<>(Arrays.asList(photo)));
        shadowOf(note).receiveResult(album, Activity.RESULT_OK, ticked);
        // The album picture is copied off the main thread, so the row is polled.
        await(() -> today("dry_pic0") != null);

        String pic = today("dry_pic0");
        // The stored value is the note folder of the data dir, then N, 15 digits, 3 lowercase
        // letters or digits and .jpg, followed by the single separator.
        assertTrue(pic, pic.matches("/data/data/com\\.solrevio\\.sonic/note/N\\d{15}[a-z0-9]{3}\\.jpg\\|"));
        // For a still picture, the thumbnail column and the media column hold the same path.
        assertEquals(pic, today("dry_pic1"));
        // Dropping the final "|" gives the file's path.
        assertTrue(new File(pic.substring(0, pic.length() - 1)).exists());
        assertEquals(1, strip(note).getChildCount());
        assertEquals("(1)", count(note));
        // The add-photo hint hides once the strip holds an entry.
        assertEquals(View.INVISIBLE, note.findViewById(R.id.tv_add_photo_guide).getVisibility());
    }

    @Test
    public void galleryPictureIsPreviewedAndDeleted() throws Exception {
        NoteActivity note = openToday(Host.start());
        // The file is written under /sdcard, which layOut linked to this test's external dir.
        File picked = jpeg("/sdcard/DCIM/Camera/first.jpg");
        Intent get = choose(note, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        // The gallery answers with a file URI; this copy is in place right after settle, with no
        // polling.
        shadowOf(note).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        DiaryTest.settle();
        String pic = today("dry_pic1");
        assertNotNull(pic);
        File copy = new File(pic.substring(0, pic.length() - 1));
        assertTrue(copy.exists());
        // The note stores a copy and leaves the picked original in place.
        assertTrue(picked.exists());
        assertEquals("(1)", count(note));
        Host.picture(note, "note_strip");

        HorizontialListView strip = strip(note);
        // Tapping the middle of the first child opens its preview.
        tap(strip, strip.getChildAt(0).getWidth() / 2f);
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.preview_dlg_image).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.preview_dlg_video).getVisibility());
        // The neutral button deletes the entry: both columns clear, the copy is removed, the strip
        // empties, the count reads "" and the hint shows again.
        preview.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        DiaryTest.settle();

        assertNull(today("dry_pic0"));
        assertNull(today("dry_pic1"));
        assertFalse(copy.exists());
        assertEquals(0, strip.getChildCount());
        assertEquals("", count(note));
        assertEquals(View.VISIBLE, note.findViewById(R.id.tv_add_photo_guide).getVisibility());
    }

    @Test
    public void cameraPhotoIsAddedAndItsTempFileDropped() throws Exception {
        NoteActivity note = openToday(Host.start());
        Intent camera = choose(note, 2);
        // The camera intent names its output under "output"; the test plays the camera by writing
        // a JPEG at that path before answering with an empty intent.
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        Uri out = camera.getParcelableExtra("output");
        File shot = jpeg(out.getPath());
        shadowOf(note).receiveResult(camera, Activity.RESULT_OK, new Intent());
        DiaryTest.settle();
        assertNotNull(today("dry_pic0"));
        // The camera's temporary file is removed once the photo is stored.
        assertFalse(shot.exists());
        assertEquals(1, strip(note).getChildCount());
    }

    @Test
    public void recordedMovieIsCopiedWithAThumbnailAndPlaysInThePreview() throws Exception {
        NoteActivity note = openToday(Host.start());
        Intent recorder = choose(note, 3);
        assertEquals("android.media.action.VIDEO_CAPTURE", recorder.getAction());
        // A 4 KiB file of zeros at the path the recorder result will name.
        File movie = new File("/sdcard/DCIM/Camera/kick.mp4");
        movie.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(movie)) {
            o.write(new byte[4096]);
        }
        shadowOf(note).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(movie)));
        // Waits for both the stored path and the original's removal, because the recording is
        // moved, not kept.
        await(() -> today("dry_pic1") != null && !movie.exists());

        String mp4 = today("dry_pic1");
        // The movie is named with today's key, "_", one to three digits and .mp4, in the raw-data
        // temp folder.
        assertTrue(mp4, mp4.matches("/sdcard/medison/temp/" + TODAY + "_\\d{1,3}\\.mp4\\|"));
        assertTrue(new File(mp4.substring(0, mp4.length() - 1)).exists());
        // A movie also gets a JPEG thumbnail in the note folder, stored in the thumbnail column.
        assertTrue(today("dry_pic0").matches("/data/data/com\\.solrevio\\.sonic/note/N.*\\.jpg\\|"));
        assertEquals("(1)", count(note));

        HorizontialListView strip = strip(note);
        // x = 5 hits the single entry at the strip's left edge.
        tap(strip, 5);
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.preview_dlg_video).getVisibility());
    }

    @Test
    public void dateMovesADayBackAndForthWithThatDaysMemo() throws Exception {
        SonicActivity main = Host.start();
        SimpleDateFormat key = new SimpleDateFormat("yyyyMMdd");
        // Yesterday is now minus 24 hours; its row is created with the memo "Scan day".
        Date yesterday = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
        DiaryTest.app().dataManager.create(new com.solrevio.data.DiaryData(key.format(yesterday), -1, -1, "Scan day", ""));
        NoteActivity note = openToday(main);
        TextView date = note.findViewById(R.id.tv_datetitle_nt);
        TextView memo = note.findViewById(R.id.textfield);
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(shown.format(new Date()), date.getText().toString());

        // The previous button steps one day back and loads that day's memo, shown with a trailing
        // newline.
        note.findViewById(R.id.btn_prev_month_nt).performClick();
        assertEquals(shown.format(yesterday), date.getText().toString());
        assertTrue(memo.getText().toString().startsWith("Scan day\n"));
        // right_1 returns to today; then left_1 steps back and the next button forward, ending on
        // today again.
        note.findViewById(R.id.right_1).performClick();
        assertEquals(shown.format(new Date()), date.getText().toString());
        note.findViewById(R.id.left_1).performClick();
        note.findViewById(R.id.btn_next_month_nt).performClick();
        assertEquals(shown.format(new Date()), date.getText().toString());
    }

    @Test
    public void pictureOnlyDayShowsAndKeepsAnEmptyMemo() throws Exception {
        NoteActivity note = openToday(Host.start());
        TextView memo = note.findViewById(R.id.textfield);
        tap(memo, memo.getWidth() / 2f);
        NoteInputActivity input = Host.follow(note, NoteInputActivity.class);
        ((EditText) input.findViewById(R.id.ti_edit)).setText("Scan at 21 weeks");
        input.findViewById(R.id.ti_ok).performClick();
        shadowOf(note).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));

        // Yesterday receives a gallery picture but no memo.
        note.findViewById(R.id.btn_prev_month_nt).performClick();
        Intent get = choose(note, 1);
        shadowOf(note).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("/sdcard/DCIM/a.jpg"))));
        DiaryTest.settle();
        // Leaving and coming back reloads yesterday's row; its memo field must be empty, not carry
        // today's memo over.
        note.findViewById(R.id.btn_next_month_nt).performClick();
        note.findViewById(R.id.btn_prev_month_nt).performClick();
        assertEquals("", memo.getText().toString().trim());

        get = choose(note, 1);
        shadowOf(note).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("/sdcard/DCIM/b.jpg"))));
        DiaryTest.settle();
        // A second pick appends, so the media column holds two entries.
        assertEquals(2, day(yesterday, "dry_pic1").split("\\|").length);
        String stored = day(yesterday, "dry_memo");
        // Saving pictures leaves yesterday's memo null or blank, and today's memo is untouched.
        assertTrue(stored, stored == null || stored.trim().isEmpty());
        assertTrue(today("dry_memo").startsWith("Scan at 21 weeks\n"));
    }

    @Test
    public void albumMovieKeepsItsSourceAndGetsANoteThumbnail() throws Exception {
        SonicActivity main = Host.start();
        DiaryTest.app().dataManager.create(new FetusData("Baby", new Date()));
        DiaryTest.app().setFetusPropIndex(0);
        File scan = new File("/sdcard/medison/temp/scan.mp4");
        try (FileOutputStream o = new FileOutputStream(scan)) {
            o.write(new byte[4096]);
        }
        Bitmap still = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The multi-frame album entry pairs a still with the movie's path.
        int photo = (int) DiaryTest.app().dataManager.addMultiFrameImage(still, scan.getPath(), "S", 1, new Date(), new Date());
        NoteActivity note = openToday(main);

        Intent album = choose(note, 0);
        shadowOf(note).receiveResult(album, Activity.RESULT_OK,
                new Intent(album).putIntegerArrayListExtra("selectedFetalPhotos", new ArrayList<>(Arrays.asList(photo))));
        // The album copy runs off the main thread, so the row is polled.
        await(() -> today("dry_pic1") != null);

        String mp4 = today("dry_pic1");
        assertTrue(mp4, mp4.matches("/sdcard/medison/temp/" + TODAY + "_\\d{1,3}\\.mp4\\|"));
        assertTrue(today("dry_pic0").matches("/data/data/com\\.solrevio\\.sonic/note/N.*\\.jpg\\|"));
        // Unlike a recording, a movie taken from the album stays in its place.
        assertTrue(scan.exists());
        assertEquals("(1)", count(note));
    }

    @Test
    public void stripScrollsSidewaysAndDeletesTheTappedEntryOnly() throws Exception {
        NoteActivity note = openToday(Host.start());
        // Four gallery picks, each settled before the next, give a strip wider than the view.
        for (int i = 0; i < 4; i++) {
            Intent get = choose(note, 1);
            File picked = jpeg("/sdcard/DCIM/p" + i + ".jpg");
            shadowOf(note).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            DiaryTest.settle();
        }
        String[] before = today("dry_pic1").split("\\|");
        assertEquals(4, before.length);
        HorizontialListView strip = strip(note);
        assertEquals(4, strip.getChildCount());
        assertEquals("(4)", count(note));

        long t = SystemClock.uptimeMillis();
        float y = strip.getHeight() / 2f;
        // Drag from x = 250 to x = 50 in steps of 20 px, at times t+70 up to t+250, then lift 1 s
        // after the down.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        for (int x = 230; x >= 50; x -= 20) {
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, y, 0));
        DiaryTest.settle();
        View second = strip.getChildAt(1);
        // The strip has scrolled to its end: the first child starts left of 0 and the last ends
        // flush with the right edge.
        assertTrue(strip.getChildAt(0).getLeft() < 0);
        assertEquals(strip.getWidth(), strip.getChildAt(3).getRight());

        // The second child is tapped by its bounds after the scroll and deleted from its preview.
        tap(strip, (second.getLeft() + second.getRight()) / 2f);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        DiaryTest.settle();
        // Only entry 1 goes; the others keep their order.
        assertEquals(before[0] + "|" + before[2] + "|" + before[3] + "|", today("dry_pic1"));
        assertFalse(new File(before[1]).exists());
        assertEquals(3, strip.getChildCount());
        // After the delete the strip is back at its start.
        assertEquals(0, strip.getChildAt(0).getLeft());
        assertEquals("(3)", count(note));
    }

    /** With storage read-only the camera fills a file in the app's data dir through the provider's URI, and the photo is read back from that file. */
    @Test
    public void cameraPhotoWithoutWritableStorageGoesThroughTheDataDir() throws Exception {
        NoteActivity note = openToday(Host.start());
        // Set after the note opened, so only the camera path meets read-only storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        Intent camera = choose(note, 2);
        // Writes the photo through the provider URI; it lands in a tmp_contact_ file in the data
        // dir.
        AlbumSteps.jpeg((Uri) camera.getParcelableExtra("output"), Color.BLUE);
        File dataDir = new File("/data/data/com.solrevio.sonic");
        // Exactly one such file exists before the result is delivered, and none afterwards.
        assertEquals(1, dataDir.list((d, n) -> n.startsWith("tmp_contact_")).length);
        shadowOf(note).receiveResult(camera, Activity.RESULT_OK, new Intent());
        DiaryTest.settle();
        assertNotNull(today("dry_pic0"));
        assertEquals(1, strip(note).getChildCount());
        assertEquals(0, dataDir.list((d, n) -> n.startsWith("tmp_contact_")).length);
    }

    /** Quit confirmed in the memo editor hands the note the quit marker, and the note quits too. */
    @Test
    public void quitFromTheMemoEditorClosesTheNoteToo() throws Exception {
        NoteActivity note = openToday(Host.start());
        note.findViewById(R.id.add_memo_nt).performClick();
        NoteInputActivity input = Host.follow(note, NoteInputActivity.class);
        // The editor's first menu item asks to quit, and OK confirms it.
        FetusTest.tab(input, R.id.menugroup_ti, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        DiaryTest.settle();
        assertTrue(input.isFinishing());
        shadowOf(note).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        // The editor's result makes the note finish as well.
        assertTrue(note.isFinishing());
    }

    /** Reopening a day whose first picture file is gone drops that entry and lists the others once. */
    @Test
    public void entryWhoseFileIsGoneIsDroppedAndTheRestListedOnce() throws Exception {
        NoteActivity note = openToday(Host.start());
        for (int i = 0; i < 3; i++) {
            Intent get = choose(note, 1);
            shadowOf(note).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("/sdcard/DCIM/g" + i + ".jpg"))));
            DiaryTest.settle();
        }
        String[] before = today("dry_pic1").split("\\|");
        // The stored paths, once split, are file paths; the first file is deleted behind the
        // note's back.
        assertTrue(new File(before[0]).delete());

        // Stepping a day away and back reloads today, which drops the missing entry from the row.
        note.findViewById(R.id.btn_prev_month_nt).performClick();
        note.findViewById(R.id.btn_next_month_nt).performClick();
        DiaryTest.settle();
        assertEquals(before[1] + "|" + before[2] + "|", today("dry_pic1"));
        assertEquals(2, strip(note).getChildCount());
        assertEquals("(2)", count(note));
        // The remaining files are untouched.
        assertTrue(new File(before[1]).exists() && new File(before[2]).exists());
    }

    /** A recording that cannot be copied (the movie folder is gone) ends the copy with its error dialog; the recording stays. */
    @Test
    public void recordedMovieThatCannotBeCopiedShowsTheCopyError() throws Exception {
        NoteActivity note = openToday(Host.start());
        Intent recorder = choose(note, 3);
        File movie = new File("/sdcard/DCIM/Camera/kick.mp4");
        movie.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(movie)) {
            o.write(new byte[4096]);
        }
        File temp = new File(Applications.PATH_RAW_DATA);
        // A directory deletes only when empty, so its files are removed first; with the folder
        // gone, the copy cannot write its target.
        for (File f : temp.listFiles()) f.delete();
        assertTrue(temp.delete());
        shadowOf(note).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(movie)));
        // Waits for the copier to stop, since no row ever appears on failure.
        await(() -> !note.bigDataCopyer.isRunning());

        assertTrue(ShadowDialog.getLatestDialog() instanceof com.solrevio.widget.CustomDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The failed copy leaves the recording where it was and stores nothing for today.
        assertTrue(movie.exists());
        assertNull(today("dry_pic1"));
    }
}
