package com.solrevio.sonic;

import static com.solrevio.sonic.AlbumSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The album grid: adding from the picker, camera and recorder, and the selection screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {

    static final long DAY = 86400000L;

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
        album.bigDataCopyer.join(10000);
        idle();

        String path = paths().get(0);
        String video = path.substring(path.indexOf('|') + 1);
        assertTrue(video, video.startsWith("/sdcard/medison/temp/") && video.endsWith(".mp4"));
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
        File shot = jpeg(output.getPath(), Color.BLUE);
        assertTrue(shot.getPath(), shot.getPath().startsWith("/sdcard/temp/tmp_cam_"));
        shadowOf(album).receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        assertEquals(1, ids().size());
        assertTrue(new File(paths().get(0)).getName().startsWith("K1"));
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
        idle();
        album.bigDataCopyer.join(10000);
        idle();

        String path = paths().get(0);
        assertTrue(new File(path.substring(path.indexOf('|') + 1)).exists());
        assertFalse("the recorder's file is moved", recorded.exists());
    }

    @Test
    public void withoutAFetusAddingAsksToRegisterOne() throws Exception {
        SonicActivity main = Host.start();
        HistoryActivity album = album(main);

        click(album, R.id.menu_hs_cam);
        assertEquals(album.getString(R.string.dlg_registerfetus), dialogText());
        ok();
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
        List<Integer> before = ids();
        ((CheckBox) cell(grid, 0).findViewById(R.id.checkPath)).setChecked(true);
        ((CheckBox) cell(grid, 2).findViewById(R.id.checkPath)).setChecked(true);
        click(select, R.id.select_fetal_photo_ok);
        assertEquals(select.getString(R.string.cm_delete_msg), dialogText());
        ok();

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(List.of(before.get(1)), ids());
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
        SelectFetalPhotoActivity select = Robolectric.buildActivity(SelectFetalPhotoActivity.class, intent).setup().get();
        idle();

        GridView grid = select.findViewById(R.id.gv_select_fetal_photo);
        ((CheckBox) cell(grid, 1).findViewById(R.id.checkPath)).setChecked(true);
        click(select, R.id.select_fetal_photo_ok);

        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(new ArrayList<>(List.of(ids().get(1))),
                shadowOf(select).getResultIntent().getIntegerArrayListExtra("selectedFetalPhotos"));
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
        assertEquals("4 + 2 fillers, 1 + 2 fillers", 9, grid.getAdapter().getCount());
        String[] headers = new String[9];
        int shown = 0;
        for (int i = 0; i < 9; i++) {
            View cell = cell(grid, i);
            TextView header = cell.findViewById(R.id.textPath);
            headers[i] = header.getVisibility() == View.VISIBLE ? header.getText().toString().trim() : null;
            if (cell.findViewById(R.id.imagePath).getTag() != null) shown++;
        }
        assertEquals(5, shown);
        String day = app().getDateFormat().format(new java.util.Date(today));
        String earlier = app().getDateFormat().format(new java.util.Date(today - 3 * DAY));
        assertArrayEquals(new String[] {day, "", "", null, null, null, earlier, "", ""}, headers);
    }

    /** The grid cell at the adapter position (the grid lays out every cell of these small albums). */
    static View cell(GridView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getTop() + 4000);
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    static File movie(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void pickedPictureTurnedByItsExifIsStoredTurnedWithItsContent() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        HistoryActivity album = album(main);
        File turned = jpeg("/sdcard/DCIM/turned.jpg", Color.RED);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        click(album, R.id.menu_hs_pic);
        answer(album, Uri.fromFile(turned));

        Bitmap stored = BitmapFactory.decodeFile(paths().get(0));
        assertEquals(60, stored.getWidth());
        assertEquals(80, stored.getHeight());
        assertTrue(same(Color.RED, stored.getPixel(30, 40)));
    }
}
