/*
 * Drives the photo viewer activity under Robolectric with native graphics, so drawn pixels can be
 * read back and compared. Most tests go through viewer(position), which starts the main screen,
 * stores three solid-colour photos one second apart, taps a cell in the album grid and follows the
 * started intent to the viewer. Each test then presses buttons, dispatches synthetic touches or
 * changes the configuration. It checks the "n / total" title, the colour shown by the flipper's
 * current child, the menu's visibility and the intents the viewer starts. The helpers at the end
 * build the touch sequences and advance the main looper's clock.
 */
package com.solrevio.sonic;

import static com.solrevio.sonic.AlbumSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.solrevio.widget.FlingGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;

/** The photo viewer, opened from the album grid or the main screen's strip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

    /**
     * Order in which the photos are stored: index i gets a time i seconds before now, and the
     * tests expect the album to list them newest first, so position 0 is red, 1 green and 2 blue.
     */
    static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};

    /** Three photos, newest red; the album opens the one at position with a tap on its thumbnail. */
    static ViewActivity viewer(int position) throws Exception {
        SonicActivity main = Host.start();
        fetus();
        // One base time for all three photos keeps them exactly 1000 ms apart, so their order does
        // not depend on how long each photo() call takes.
        long now = System.currentTimeMillis();
        for (int i = 0; i < COLOURS.length; i++) {
            photo(COLOURS[i], now - i * 1000);
        }
        HistoryActivity album = album(main);
        // The click goes to the cell's imagePath child rather than the cell itself; the next line
        // picks up the activity that click starts.
        AlbumTest.cell((GridView) album.findViewById(R.id.list_album), position).findViewById(R.id.imagePath).performClick();
        return Host.follow(album, ViewActivity.class);
    }

    static String title(ViewActivity viewer) {
        // The first text found under the title bar is taken as the position label, which the tests
        // read as "current / total", 1-based.
        return texts(viewer.findViewById(R.id.titlebar_vw)).get(0);
    }

    static int shown(ViewActivity viewer) {
        // Identifies the photo on screen by the value centre() returns for the flipper's current
        // child, which the tests compare against the stored colours with same().
        return centre(((ViewFlipper) viewer.findViewById(R.id.flipper)).getCurrentView());
    }

    @Test
    public void tappedThumbnailOpensFullScreenAtItsPosition() throws Exception {
        ViewActivity viewer = viewer(1);
        // Position 1 of three shows as "2 / 3"; the toggle carries the edit label because a still
        // photo is shown, unlike the movie row in movieRowPlaysInTheVideoView.
        assertEquals("2 / 3", title(viewer));
        assertTrue(same(Color.GREEN, shown(viewer)));
        assertEquals(viewer.getString(R.string.vw_tap_edit), ((TextView) viewer.findViewById(R.id.menu_vw_norm_edit)).getText());
        Host.picture(viewer, "viewer");
    }

    @Test
    public void titleButtonsAndFlingsStepWithWrapAround() throws Exception {
        ViewActivity viewer = viewer(0);

        // From the first photo, prev wraps to the last (1 / 3 becomes 3 / 3), and next from there
        // wraps back to 1 / 3.
        click(viewer, R.id.title_vw_prev);
        assertEquals("3 / 3", title(viewer));
        assertTrue(same(Color.BLUE, shown(viewer)));
        click(viewer, R.id.title_vw_next);
        assertEquals("1 / 3", title(viewer));
        assertTrue(same(Color.RED, shown(viewer)));

        // A swipe from x 250 to x 50 moves leftwards and advances one photo, 1 / 3 to 2 / 3.
        fling(((ViewFlipper) viewer.findViewById(R.id.flipper)).getCurrentView(), 250, 50);
        assertEquals("2 / 3", title(viewer));
        assertTrue(same(Color.GREEN, shown(viewer)));
        // The opposite swipe steps back, so two of them go 2 → 1 → 3, wrapping past the first
        // photo.
        fling(((ViewFlipper) viewer.findViewById(R.id.flipper)).getCurrentView(), 50, 250);
        fling(((ViewFlipper) viewer.findViewById(R.id.flipper)).getCurrentView(), 50, 250);
        assertEquals("3 / 3", title(viewer));
        assertTrue(same(Color.BLUE, shown(viewer)));
    }

    @Test
    public void slideshowShowsOneLoopWithoutTheMenuAndBackStopsIt() throws Exception {
        ViewActivity viewer = viewer(1);
        View menu = viewer.findViewById(R.id.menugroup_vw);

        // Starts the slideshow at position 1 (2 / 3); the viewer's mThread is joined, up to 2 s,
        // before the looper is idled, so its work is finished before the menu is checked.
        click(viewer, R.id.menu_vw_norm_slide);
        viewer.mThread.join(2000);
        idle();
        assertEquals(View.GONE, menu.getVisibility());
        // Each tick() moves the looper clock by one SLIDESHOW_TIMEOUT: one step goes 2 → 3, two
        // more go 3 → 1 → 2, back to the start photo, where the slideshow stops and the menu
        // returns.
        tick();
        assertEquals("3 / 3", title(viewer));
        tick();
        tick();
        assertEquals("2 / 3", title(viewer));
        assertEquals(View.VISIBLE, menu.getVisibility());
        // A fourth tick must change nothing, because the loop already ended at the photo it
        // started from.
        tick();
        assertEquals("one loop only", "2 / 3", title(viewer));

        click(viewer, R.id.menu_vw_norm_slide);
        viewer.mThread.join(2000);
        idle();
        // The position is recorded before Back so that a later tick can show the slideshow no
        // longer advances.
        String at = title(viewer);
        viewer.onBackPressed();
        idle();
        assertFalse("the first Back ends the slideshow only", viewer.isFinishing());
        assertEquals(View.VISIBLE, menu.getVisibility());
        tick();
        assertEquals(at, title(viewer));
    }

    @Test
    public void shareOffersACopyOfThePhotoToAChooser() throws Exception {
        ViewActivity viewer = viewer(2);
        // paths() is indexed like the album, so index 2 is the blue photo this viewer opened.
        String path = paths().get(2);

        click(viewer, R.id.menu_vw_norm_share);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's file provider pointing at a copy,
        // /sdcard/share_image.jpg, not at the stored file; the last check compares the copy's
        // bytes with the original's.
        assertEquals("com.solrevio.sonic.fileprovider", stream.getAuthority());
        assertEquals("/sdcard/share_image.jpg", stream.getPath());
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(new File("/sdcard/share_image.jpg").toPath()));
    }

    @Test
    public void setHomeStoresTheShownPhotoForTheMainScreen() throws Exception {
        ViewActivity viewer = viewer(1);
        click(viewer, R.id.menu_vw_norm_set_home);
        // ids() lists row ids in album order, so index 1 is the row of the photo shown at position
        // 1.
        assertEquals((int) ids().get(1), app().getMainPhotoId());
    }

    @Test
    public void deleteRemovesTheRowAndShowsTheNextPhoto() throws Exception {
        ViewActivity viewer = viewer(0);
        // The ids are taken before the delete so the remaining list can be compared with the old
        // one minus its first entry.
        List<Integer> before = ids();

        click(viewer, R.id.menu_vw_norm_delete);
        // The delete first asks for confirmation with the cm_delete_msg text; only after ok() is
        // the row gone.
        assertEquals(viewer.getString(R.string.cm_delete_msg), dialogText());
        ok();

        // With position 0 removed, the list holds the old ids 1 and 2, and the viewer stays at
        // index 0 of the shorter list: the green photo, titled 1 / 2.
        assertEquals(before.subList(1, 3), ids());
        assertEquals("1 / 2", title(viewer));
        assertTrue("the next photo is on screen", same(Color.GREEN, shown(viewer)));

        // next moves to index 1 of the two rows left (blue); set home must then store
        // ids().get(1), which holds only if the viewer's position follows the shortened list.
        click(viewer, R.id.title_vw_next);
        click(viewer, R.id.menu_vw_norm_set_home);
        assertEquals("set home takes the photo shown", (int) ids().get(1), app().getMainPhotoId());
    }

    @Test
    public void deletingTheOnlyPhotoReturnsToTheAlbum() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        // A single photo, so deleting it leaves the album empty.
        photo(Color.RED, System.currentTimeMillis());
        HistoryActivity album = album(main);
        AlbumTest.cell((GridView) album.findViewById(R.id.list_album), 0).findViewById(R.id.imagePath).performClick();
        ViewActivity viewer = Host.follow(album, ViewActivity.class);

        click(viewer, R.id.menu_vw_norm_delete);
        ok();

        assertTrue(ids().isEmpty());
        // With nothing left to show, the viewer finishes and starts the album activity.
        assertTrue(viewer.isFinishing());
        assertEquals(HistoryActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void movieRowPlaysInTheVideoView() throws Exception {
        SonicActivity main = Host.start();
        fetus();
        // The still stored with the movie is yellow, so the shown colour proves the viewer
        // displays the still before playback.
        Bitmap still = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        still.eraseColor(Color.YELLOW);
        File clip = AlbumTest.movie("/sdcard/medison/temp/clip.mp4");
        app().dataManager.addMultiFrameImage(still, clip.getPath(), "S", 1, new Date(), new Date());
        HistoryActivity album = album(main);
        AlbumTest.cell((GridView) album.findViewById(R.id.list_album), 0).findViewById(R.id.imagePath).performClick();
        ViewActivity viewer = Host.follow(album, ViewActivity.class);
        TextView toggle = viewer.findViewById(R.id.menu_vw_norm_edit);
        assertEquals(viewer.getString(R.string.vw_tap_play), toggle.getText());
        assertTrue(same(Color.YELLOW, shown(viewer)));

        // For a movie row the same button toggles playback: it reads play at first, and after the
        // tap the VideoView is visible with the clip's path and the label reads stop.
        click(viewer, R.id.menu_vw_norm_edit);

        VideoView video = viewer.findViewById(R.id.cineView1);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
        assertEquals(viewer.getString(R.string.vw_tap_stop), toggle.getText());
    }

    @Test
    public void openedFromTheMainStripBackReturnsToTheMainScreen() throws Exception {
        // Host.layOut() and storing the photo both come before Host.start(), so the main screen's
        // strip is built with that one photo already present.
        Host.layOut();
        fetus();
        photo(Color.RED, System.currentTimeMillis());
        SonicActivity main = Host.start();
        FlingGallery strip = main.findViewById(R.id.gallery_mn);
        strip.performItemClick(null, 0, 0);
        ViewActivity viewer = Host.follow(main, ViewActivity.class);
        assertEquals("1 / 1", title(viewer));

        viewer.onBackPressed();
        // Opened from the strip, Back starts the main screen rather than the album.
        assertEquals(SonicActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinchZoomsSoAFlingPansUntilTurningReleasesTheZoom() throws Exception {
        ViewActivity viewer = viewer(0);
        View image = ((ViewFlipper) viewer.findViewById(R.id.flipper)).getCurrentView();
        // Despite its name, top holds the horizontal centre; the pixel checked is at x = width /
        // 2, y = 5, near the top edge.
        int top = image.getWidth() / 2;
        assertFalse("the fitted photo leaves the top free", same(Color.RED, pixel(image, top, 5)));

        pinch(image);
        assertTrue("zoomed in, the photo fills the top", same(Color.RED, pixel(image, top, 5)));
        // While zoomed, the same swipe that advanced in the earlier test pans the image instead,
        // so the title stays 1 / 3.
        fling(image, 250, 50);
        assertEquals("1 / 3", title(viewer));

        // Turning to landscape through onConfigurationChanged hides the menu container and
        // releases the zoom, so the next identical swipe advances to 2 / 3.
        Configuration turned = new Configuration(viewer.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        viewer.onConfigurationChanged(turned);
        idle();
        assertEquals(View.GONE, viewer.findViewById(R.id.menu_group_container).getVisibility());
        fling(image, 250, 50);
        assertEquals("2 / 3", title(viewer));
    }

    /** The editor opens the viewer without a position when it was not opened for an album row. */
    @Test
    public void openedWithoutAPositionShowsTheLastViewedRowOrAnEmptyAlbum() throws Exception {
        Host.start();
        fetus();
        // An intent with no extras and no stored rows: set home and Back only have to run without
        // throwing on the empty album.
        ViewActivity empty = Robolectric.buildActivity(ViewActivity.class, new Intent(app(), ViewActivity.class)).setup().get();
        click(empty, R.id.menu_vw_norm_set_home);
        empty.onBackPressed();

        long now = System.currentTimeMillis();
        for (int i = 0; i < COLOURS.length; i++) {
            photo(COLOURS[i], now - i * 1000);
        }
        // The album started by that Back is followed only after the three photos are stored, and
        // its cell 1 is then tapped.
        HistoryActivity album = Host.follow(empty, HistoryActivity.class);
        AlbumTest.cell((GridView) album.findViewById(R.id.list_album), 1).findViewById(R.id.imagePath).performClick();
        ViewActivity viewer = Host.follow(album, ViewActivity.class);
        // Viewing position 1 and leaving makes it the last viewed row, so a fresh viewer built
        // with no position must reopen at 2 / 3 on the green photo.
        viewer.onBackPressed();
        viewer = Robolectric.buildActivity(ViewActivity.class, new Intent(app(), ViewActivity.class)).setup().get();
        assertEquals("2 / 3", title(viewer));
        assertTrue(same(Color.GREEN, shown(viewer)));
        click(viewer, R.id.menu_vw_norm_set_home);
        assertEquals((int) ids().get(1), app().getMainPhotoId());
    }

    static int pixel(View view, int x, int y) {
        // Renders the view into an off-screen bitmap of its own size and reads one pixel; x and y
        // must lie inside the view, and the colours are real only because of the native graphics
        // mode.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    /** Two fingers spread from 40 px apart to 340 px apart around the view's centre. */
    static void pinch(View view) {
        // Every event shares down time t, and event times rise 10 ms per step, ending with the
        // last finger up at t + 200.
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        // The first finger goes down alone, 20 px left of centre, where the left pointer sits at
        // step 0 (half = 20).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 20, cy, 0));
        for (int step = 0; step <= 15; step++) {
            // half grows 10 px a step, from 20 at step 0 to 170 at step 15, so the two fingers
            // move from 40 to 340 px apart.
            float half = 20 + step * 10;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = cx - half;
            at[0].y = cy;
            at[1].x = cx + half;
            at[1].y = cy;
            // Step 0 puts pointer index 1 down, step 15 lifts it and the steps between are moves;
            // the pointer index is shifted into the action by ACTION_POINTER_INDEX_SHIFT.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 15 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + step * 10, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The remaining finger lifts at cx - 170, where the left pointer ended at step 15.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, cx - 170, cy, 0));
        idle();
    }

    static void tick() {
        // Advances the main looper's clock by exactly one slideshow interval, running whatever
        // falls due, so each call is one slideshow step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewActivity.SLIDESHOW_TIMEOUT));
    }

    /** A quick horizontal swipe across the view, from x0 to x1. */
    static void fling(View view, float x0, float x1) {
        // Three events over 40 ms, all at the view's vertical centre: down at x0, a move to the
        // midpoint, up at x1; 250 → 50 covers 200 px in 40 ms.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y, 0));
        // Idling afterwards lets the work the gesture posted run before the caller checks the
        // title.
        idle();
    }
}
