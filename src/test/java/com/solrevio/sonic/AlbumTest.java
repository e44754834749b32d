/*
 * Robolectric tests with native graphics open the album from the main screen and add pictures and
 * movies by answering the picker, camera and recorder requests the album starts. They then check
 * the stored rows through ids() and paths() and what the grid draws. Adding a movie copies or
 * moves the file on the album's bigDataCopyer, so those tests wait on it before reading rows. The
 * selection screen tests tick grid cells and check both the delete path and the select mode that
 * returns ids. Media is a content provider that answers queries for the media and documents
 * authorities, and the document pick test registers it under both.
 */
package com.solrevio.sonic;

import static com.solrevio.sonic.AlbumSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The album grid: adding from the picker, camera and recorder, and the selection screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {

    /**
     * One day in milliseconds, held as a long so that 3 * DAY (259,200,000) is computed in long
     * arithmetic.
     */
    static final long DAY = 86400000L;

    /**
     * One photo fills one cell and two fillers complete its row, which gives an adapter count of 3
     * and the title Album(1).
     */
    @Test
    public void pickedPictureLandsInTheTableAndTheGrid() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        HistoryActivity album = album(main);

        click(album, R.id.menu_hs_pic);
        Intent pick = request(album);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg("/sdcard/DCIM/first.jpg", Color.RED))));
        idle();

        assertEquals(1, ids().size());
        GridView grid = album.findViewById(R.id.list_album);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(texts(album.getWindow().getDecorView()).contains("Album(1)"));
        // cell() lays the grid out first. The first cell's image must draw red within same()'s
        // tolerance after the JPEG round trip.
        assertTrue(same(Color.RED, centre(cell(grid, 0).findViewById(R.id.imagePath))));
    }

    @Test
    public void pickedMovieIsCopiedToTempWithThePlayMark() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        HistoryActivity album = album(main);
        File clip = movie("/sdcard/DCIM/clip.mp4");

        click(album, R.id.menu_hs_pic);
        answer(album, Uri.fromFile(clip));
        // The copy runs on bigDataCopyer. Joining it for up to 10 s and then idling makes both the
        // row and its copied file complete before they are read.
        album.bigDataCopyer.join(10000);
        idle();

        String path = paths().get(0);
        // The stored value holds the video path after the first '|'. With no '|', indexOf gives -1
        // and substring(0) returns the whole string.
        String video = path.substring(path.indexOf('|') + 1);
        assertTrue(video, video.startsWith("/sdcard/medison/temp/") && video.endsWith(".mp4"));
        // Byte equality shows the picked file was copied, and the next assertion shows the source
        // was left in place.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(video).toPath()));
        assertTrue("the picked source stays", clip.exists());
        assertEquals(3, ((GridView) album.findViewById(R.id.list_album)).getAdapter().getCount());
    }

    @Test
    public void cameraPhotoIsAddedAndItsTempFileDropped() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        HistoryActivity album = album(main);

        click(album, R.id.menu_hs_cam);
        Intent capture = request(album);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes the photo where the provider's URI points: /sdcard/temp/tmp_cam_*.jpg
        assertEquals("com.solrevio.sonic.fileprovider", output.getAuthority());
        // Writing at output.getPath() works because this URI's path is the file path, as the next
        // assertion checks.
        File shot = jpeg(output.getPath(), Color.BLUE);
        assertTrue(shot.getPath(), shot.getPath().startsWith("/sdcard/temp/tmp_cam_"));
        // A camera given EXTRA_OUTPUT returns no data intent, so null is passed here.
        shadowOf(album).receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        assertEquals(1, ids().size());
        assertTrue(new File(paths().get(0)).getName().startsWith("K1"));
        // Once the photo is stored under a name starting with K1, the temporary camera file must
        // be gone.
        assertFalse(shot.exists());
    }

    @Test
    public void recordedMovieIsMovedIntoTemp() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        HistoryActivity album = album(main);
        click(album, R.id.menu_hs_video);
        Intent record = request(album);
        assertEquals("android.media.action.VIDEO_CAPTURE", record.getAction());
        File recorded = movie("/sdcard/DCIM/Camera/rec.mp4");

        shadowOf(album).receiveResult(record, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        // The first idle runs the work queued by the result. The join then waits up to 10 s for
        // the move, and the second idle runs what the move posted.
        idle();
        album.bigDataCopyer.join(10000);
        idle();

        String path = paths().get(0);
        assertTrue(new File(path.substring(path.indexOf('|') + 1)).exists());
        // A picked movie's source stays in place, but the recorder's file does not, so a recording
        // is moved rather than copied.
        assertFalse("the recorder's file is moved", recorded.exists());
    }

    @Test
    public void withoutAFetusAddingAsksToRegisterOne() throws Exception {
        SonicActivity main = Host.start();
        // fetus() is not called, so no fetus is registered and no MIME mappings exist.
        HistoryActivity album = album(main);

        click(album, R.id.menu_hs_cam);
        assertEquals(album.getString(R.string.dlg_registerfetus), dialogText());
        ok();
        // OK on that dialog starts the fetus editor as a plain activity, not for a result.
        assertEquals(FetusEditActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteTicksPhotosOnTheSelectionScreenAndRemovesThem() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        long now = System.currentTimeMillis();
        photo(Color.RED, now);
        photo(Color.GREEN, now - 1000);
        photo(Color.BLUE, now - 2000);
        HistoryActivity album = album(main);

        click(album, R.id.menu_hs_del);
        SelectFetalPhotoActivity select = Host.follow(album, SelectFetalPhotoActivity.class);
        GridView grid = select.findViewById(R.id.gv_select_fetal_photo);
        // The ids are read before deleting, so before.get(1) is the id of the middle cell, the one
        // left unticked.
        List<Integer> before = ids();
        ((CheckBox) cell(grid, 0).findViewById(R.id.checkPath)).setChecked(true);
        ((CheckBox) cell(grid, 2).findViewById(R.id.checkPath)).setChecked(true);
        click(select, R.id.select_fetal_photo_ok);
        assertEquals(select.getString(R.string.cm_delete_msg), dialogText());
        ok();

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Removing cells 0 and 2 leaves only the middle id, which shows that grid positions follow
        // the order of ids().
        assertEquals(List.of(before.get(1)), ids());
        // The album's pending request is answered with the selection screen's own result intent.
        // The album then shows the remaining count in its title.
        shadowOf(album).receiveResult(request(album), Activity.RESULT_OK,
                shadowOf(select).getResultIntent());
        idle();
        assertTrue(texts(album.getWindow().getDecorView()).contains("Album(1)"));
    }

    @Test
    public void selectModeReturnsTheTickedIds() throws Exception {
        Host.start();
        fetus();
        long now = System.currentTimeMillis();
        photo(Color.RED, now);
        photo(Color.GREEN, now - 1000);
        // a diary note asks for album photos this way
        Intent intent = new Intent(app(), SelectFetalPhotoActivity.class).putExtra("operation", 0);
        // An "operation" extra of 0 opens the screen in select mode, and setup() runs the
        // lifecycle through resume.
        SelectFetalPhotoActivity select = Robolectric.buildActivity(SelectFetalPhotoActivity.class, intent).setup().get();
        idle();

        GridView grid = select.findViewById(R.id.gv_select_fetal_photo);
        ((CheckBox) cell(grid, 1).findViewById(R.id.checkPath)).setChecked(true);
        click(select, R.id.select_fetal_photo_ok);

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(new ArrayList<>(List.of(ids().get(1))),
                shadowOf(select).getResultIntent().getIntegerArrayListExtra("selectedFetalPhotos"));
        // Select mode returns ids without deleting anything, so both rows remain.
        assertEquals(2, ids().size());
    }

    @Test
    public void eachDayFillsWholeRowsUnderItsDateHeader() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        long today = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            photo(Color.RED, today - i * 1000);
        }
        photo(Color.BLUE, today - 3 * DAY);
        HistoryActivity album = album(main);

        GridView grid = album.findViewById(R.id.list_album);
        // Rows are three cells wide: 4 photos + 2 fillers = 6 cells for today, 1 + 2 = 3 for the
        // earlier day, 9 in all.
        assertEquals("4 + 2 fillers, 1 + 2 fillers", 9, grid.getAdapter().getCount());
        String[] headers = new String[9];
        int shown = 0;
        for (int i = 0; i < 9; i++) {
            View cell = cell(grid, i);
            TextView header = cell.findViewById(R.id.textPath);
            // A hidden header is recorded as null and a visible one as its trimmed text, so a
            // visible blank header gives "".
            headers[i] = header.getVisibility() == View.VISIBLE ? header.getText().toString().trim() : null;
            // Only cells that hold a photo carry a tag on their image, so the 4 fillers are not
            // counted and shown ends at 5.
            if (cell.findViewById(R.id.imagePath).getTag() != null) shown++;
        }
        assertEquals(5, shown);
        String day = app().getDateFormat().format(new java.util.Date(today));
        String earlier = app().getDateFormat().format(new java.util.Date(today - 3 * DAY));
        // Only a day's first row shows headers: its first cell has the date and the other two are
        // blank. Today's second row (cells 3 to 5) hides its headers.
        assertArrayEquals(new String[] {day, "", "", null, null, null, earlier, "", ""}, headers);
    }

    /** With storage read-only the camera fills a file in the app's data dir through the provider's URI, and the photo is read back from that file. */
    @Test
    public void cameraPhotoWithoutWritableStorageGoesThroughTheDataDir() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        HistoryActivity album = album(main);
        // Storage is made read-only after the album has opened, so only the camera step's choice
        // of where to write is affected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);

        click(album, R.id.menu_hs_cam);
        Intent capture = request(album);
        // The photo is written through the content resolver, not by path.
        jpeg((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.BLUE);
        // The app's data directory must hold exactly one tmp_cam_ file once the camera has
        // written, and none after the photo is stored.
        File dataDir = new File("/data/data/com.solrevio.sonic");
        assertEquals(1, dataDir.list((d, n) -> n.startsWith("tmp_cam_")).length);
        shadowOf(album).receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        assertEquals(1, ids().size());
        assertTrue(new File(paths().get(0)).getName().startsWith("K1"));
        assertEquals(0, dataDir.list((d, n) -> n.startsWith("tmp_cam_")).length);
    }

    /** Cancel on the quit dialog shown again after an add-failed dialog was confirmed keeps the album open. */
    @Test
    @Config(shadows = Host.PlatformDialogs.class)
    public void quitCancelledAfterAnAddFailureKeepsTheAlbum() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        HistoryActivity album = album(main);
        // Tab 0 of the main menu brings up the quit dialog, which is cancelled once before the
        // add.
        FetusTest.tab(album, R.id.menugroup_mn, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        idle();
        click(album, R.id.menu_hs_cam);
        // Answering with no data, and with no file written to the output, makes the add fail and
        // shows the add-failed dialog.
        answer(album, null);
        assertEquals(album.getString(R.string.dlg_err_add_picture), dialogText());
        ok();

        FetusTest.tab(album, R.id.menugroup_mn, 0);
        // The second quit dialog is cancelled too, and the album must neither finish nor kill the
        // process.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        idle();
        assertFalse(album.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** A video picked through the documents picker ("video:7", no file path) is copied from the video store's row 7. */
    @Test
    public void videoPickedAsADocumentIsCopiedFromTheVideoStore() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        File clip = movie("/sdcard/DCIM/Camera/doc.mp4");
        // Media.paths is static, so these entries stay for later tests in the same class loader.
        Media.paths.put("video", clip.getPath());
        Media.paths.put("images", jpeg("/sdcard/DCIM/Camera/other.jpg", Color.RED).getPath());
        // One provider class is created under both authorities, and query tells them apart by
        // authority.
        Robolectric.buildContentProvider(Media.class).create("media");
        Robolectric.buildContentProvider(Media.class).create("com.android.providers.media.documents");
        HistoryActivity album = album(main);

        click(album, R.id.menu_hs_pic);
        // The document id is video%3A7, where %3A encodes ':', so the app receives "video:7" with
        // no file path.
        answer(album, Uri.parse("content://com.android.providers.media.documents/document/video%3A7"));
        album.bigDataCopyer.join(10000);
        idle();

        String path = paths().get(0);
        // The copied bytes equal the clip registered for the video store, not the image file, so
        // the store was chosen by the document's type.
        assertArrayEquals(Files.readAllBytes(clip.toPath()),
                Files.readAllBytes(new File(path.substring(path.indexOf('|') + 1)).toPath()));
    }

    /**
     * The device's media store (row 7 of its video and images stores) and its documents provider,
     * whose documents carry a "type:id" and no file path.
     */
    public static class Media extends ContentProvider {
        /**
         * Maps a store name, the second path segment of a media URI such as video or images, to
         * the file path that its row 7 returns.
         */
        static final java.util.Map<String, String> paths = new java.util.HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if ("media".equals(uri.getAuthority())) {
                // content://media/external/video/media: the second segment names the store
                MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
                // args must be non-null with the row id first. Only "7" yields a row, and any
                // other id gives an empty cursor.
                if ("7".equals(args[0])) c.addRow(new Object[] {paths.get(uri.getPathSegments().get(1))});
                return c;
            }
            // Any other authority is answered as the documents provider. The document id is the
            // URI's last segment, for example video:7, and the display name is fixed.
            MatrixCursor c = new MatrixCursor(new String[] {"document_id", "_display_name"});
            c.addRow(new Object[] {uri.getLastPathSegment(), "doc.mp4"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The documents authority reports every document as video/mp4, and media URIs report
            // no type.
            return "media".equals(uri.getAuthority()) ? null : "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert, delete and update change nothing and report that nothing was done.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The grid cell at the adapter position (the grid lays out every cell of these small albums). */
    static View cell(GridView grid, int position) {
        // Measuring at the grid's own width and an exact 4000 px height, then laying out to that
        // height, creates a child for every cell of these small albums. The child index is the
        // position minus the first visible position.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getTop() + 4000);
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    static File movie(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // 5000 bytes following the pattern i mod 256 (byte 300 holds 44), so source and copy can
        // be compared byte by byte.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void theSelectionScreenClosesItsCursorOnEachResumeAndWhenASelectionReturns() throws Exception {
        Host.start();
        fetus();
        photo(Color.RED, System.currentTimeMillis());
        Intent intent = new Intent(app(), SelectFetalPhotoActivity.class).putExtra("operation", 0);
        ActivityController<SelectFetalPhotoActivity> controller = Robolectric.buildActivity(SelectFetalPhotoActivity.class, intent).setup();
        SelectFetalPhotoActivity select = controller.get();
        idle();
        // This is the cursor opened by the first resume, and a pause and resume must close it.
        Cursor first = select.mCursor;

        controller.pause().resume();
        idle();
        assertTrue("the first resume's cursor", first.isClosed());

        ((CheckBox) cell((GridView) select.findViewById(R.id.gv_select_fetal_photo), 0).findViewById(R.id.checkPath)).setChecked(true);
        click(select, R.id.select_fetal_photo_ok);
        assertTrue(select.isFinishing());
        // The cursor is taken after OK, while the screen finishes, and destroy must close it too.
        Cursor last = select.mCursor;
        controller.pause().stop().destroy();
        assertTrue("the cursor of the finished screen", last.isClosed());
    }

    @Test
    public void pickedPictureTurnedByItsExifIsStoredTurnedWithItsContent() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        HistoryActivity album = album(main);
        File turned = jpeg("/sdcard/DCIM/turned.jpg", Color.RED);
        ExifInterface exif = new ExifInterface(turned.getPath());
        // ROTATE_90 on an 80 by 60 picture means the stored image must be 60 wide and 80 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        click(album, R.id.menu_hs_pic);
        answer(album, Uri.fromFile(turned));

        Bitmap stored = BitmapFactory.decodeFile(paths().get(0));
        assertEquals(60, stored.getWidth());
        assertEquals(80, stored.getHeight());
        // (30, 40) is the middle of the turned 60 by 80 image.
        assertTrue(same(Color.RED, stored.getPixel(30, 40)));
    }
}
