/*
 * Robolectric tests for the photo editor, opened on the viewer's second photo and checked by
 * drawing the picture area into a bitmap and sampling its pixels through at. Gestures are sent by
 * touch as synthetic touch-screen MotionEvents with one pointer per finger, and SECOND_DOWN and
 * SECOND_UP mark the second finger. After saving or leaving, the album is read with ids and paths
 * from AlbumSteps, and the photo_position extra of the intent back to the viewer gives the photo
 * it shows.
 */
package com.solrevio.sonic;

import static com.solrevio.sonic.AlbumSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The photo editor, opened from the viewer's Edit button on the second (green) photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    static EditActivity editor() throws Exception {
        ViewActivity viewer = ViewerTest.viewer(1);
        click(viewer, R.id.menu_vw_norm_edit);
        return Host.follow(viewer, EditActivity.class);
    }

    /** The colour the editor's picture area shows at (x, y). */
    static int at(EditActivity editor, int x, int y) {
        View view = editor.findViewById(R.id.ed_decorateview);
        // The bitmap has the view's own size, so the view must already be laid out; a zero width
        // or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void rotatedPictureIsSavedAsANewAlbumPhoto() throws Exception {
        EditActivity editor = editor();
        int width = editor.findViewById(R.id.ed_decorateview).getWidth();
        // The centre is green, but y 30 is not, because a landscape photo is fitted to the width
        // and leaves bands above and below.
        assertTrue(same(Color.GREEN, at(editor, width / 2, editor.findViewById(R.id.ed_decorateview).getHeight() / 2)));
        assertFalse("a landscape photo leaves the top free", same(Color.GREEN, at(editor, width / 2, 30)));

        click(editor, R.id.menu_ed_norm_rotate);
        assertTrue("turned upright it fills the height", same(Color.GREEN, at(editor, width / 2, 30)));
        click(editor, R.id.menu_ed_norm_save);

        // Saving adds a fourth photo to the three the album held, while leaving without saving
        // keeps it at three.
        assertEquals(4, ids().size());
        File saved = new File(paths().get(0));
        // The first path is the new photo, and its file name starts with E1.
        assertTrue(saved.getName().startsWith("E1"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The saved picture has the view's width, and green at y 30 shows that it was saved
        // upright.
        assertEquals(width, picture.getWidth());
        assertTrue(same(Color.GREEN, picture.getPixel(width / 2, 30)));
        Intent back = shadowOf(editor).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), back.getComponent().getClassName());
        // The viewer is sent to position 0, where the new photo is.
        assertEquals(0, back.getIntExtra("photo_position", -1));
    }

    @Test
    public void brightnessPanelLightensAndBackAsksBeforeDroppingChanges() throws Exception {
        EditActivity editor = editor();
        View panel = editor.findViewById(R.id.seek_contrast_ed);
        SeekBar brightness = editor.findViewById(R.id.seekbar_brightness_ed);
        int x = editor.findViewById(R.id.ed_decorateview).getWidth() / 2;
        int y = editor.findViewById(R.id.ed_decorateview).getHeight() / 2;

        click(editor, R.id.menu_ed_norm_brightness);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Both sliders start at 50, their middle.
        assertEquals(50, brightness.getProgress());
        assertEquals(50, ((SeekBar) editor.findViewById(R.id.seekbar_contrast_ed)).getProgress());
        brightness.setProgress(100);
        // Progress 100 is taken as brightness +1, which adds 128 to each channel and stops at 255:
        // green (0, 255, 0) becomes (128, 255, 128).
        assertTrue("brightness +1 adds 128 a channel", same(Color.rgb(128, 255, 128), at(editor, x, y)));

        // Back with unsaved changes asks ed_exit_msg; after the answer, the viewer returns to
        // position 1 and no photo is added.
        editor.onBackPressed();
        assertEquals(editor.getString(R.string.ed_exit_msg), dialogText());
        ok();
        Intent back = shadowOf(editor).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("photo_position", -1));
        assertEquals(3, ids().size());
    }

    @Test
    public void resetUndoesTheChangesSoBackLeavesAtOnce() throws Exception {
        EditActivity editor = editor();
        SeekBar brightness = editor.findViewById(R.id.seekbar_brightness_ed);
        int x = editor.findViewById(R.id.ed_decorateview).getWidth() / 2;
        click(editor, R.id.menu_ed_norm_brightness);
        // Two changes, brightness 0 and a turn, are made so the reset has to undo both.
        brightness.setProgress(0);
        click(editor, R.id.menu_ed_norm_rotate);

        click(editor, R.id.menu_ed_norm_init);
        assertEquals(editor.getString(R.string.ed_reset), dialogText());
        ok();

        // After the reset, the slider is back at 50, the panel is hidden and the picture is
        // landscape again.
        assertEquals(50, brightness.getProgress());
        assertEquals(View.GONE, editor.findViewById(R.id.seek_contrast_ed).getVisibility());
        assertFalse(same(Color.GREEN, at(editor, x, 30)));
        assertTrue(same(Color.GREEN, at(editor, x, editor.findViewById(R.id.ed_decorateview).getHeight() / 2)));
        // Clearing the recorded dialogs lets the null check prove that this back press asked
        // nothing.
        ShadowDialog.reset();
        editor.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, shadowOf(editor).getNextStartedActivity().getIntExtra("photo_position", -1));
    }

    /** One touch-screen event on the picture area, with the fingers down at the given points. */
    static void touch(View view, int action, float[]... fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the argument order, so the first finger keeps id 0 in every
            // event.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; after the pointers come meta state 0, button
        // state 0, x and y precision 1, device 0, edge flags 0, the touch-screen source and flags
        // 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers.length, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Pointer index 1 is shifted into the action's index bits, so these actions mean that the
     * second finger goes down or up.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void pinchedPictureTurnedUprightFitsTheHeight() throws Exception {
        EditActivity editor = editor();
        View view = editor.findViewById(R.id.ed_decorateview);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // two fingers on the picture spread apart about its centre, the first one on it
        touch(view, MotionEvent.ACTION_DOWN, new float[] {cx, cy - 110});
        // The fingers start 220 px apart and move out to 260, 300 and 340, a spread of about 1.55
        // times.
        touch(view, SECOND_DOWN, new float[] {cx, cy - 110}, new float[] {cx, cy + 110});
        for (int d = 130; d <= 170; d += 20) {
            touch(view, MotionEvent.ACTION_MOVE, new float[] {cx, cy - d}, new float[] {cx, cy + d});
        }
        touch(view, SECOND_UP, new float[] {cx, cy - 170}, new float[] {cx, cy + 170});
        touch(view, MotionEvent.ACTION_UP, new float[] {cx, cy - 170});

        click(editor, R.id.menu_ed_norm_rotate);
        // After the pinch and the turn, the picture fills the height at y 2 but not the side at x
        // 1.
        assertTrue("upright it fills the height", same(Color.GREEN, at(editor, (int) cx, 2)));
        assertFalse("and leaves the sides free", same(Color.GREEN, at(editor, 1, (int) cy)));
    }

    @Test
    public void pictureTwistedByHandThenTurnedFitsTheView() throws Exception {
        EditActivity editor = editor();
        View view = editor.findViewById(R.id.ed_decorateview);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // the first finger rests on the centre, the second turns 45 degrees around it
        touch(view, MotionEvent.ACTION_DOWN, new float[] {cx, cy});
        // The second finger starts 100 px left of the centre and moves around it at 15, 30 and 45
        // degrees toward the top left; at 45 degrees it is about 70.7 px left of and 70.7 px above
        // the centre.
        float[] second = {cx - 100, cy};
        touch(view, SECOND_DOWN, new float[] {cx, cy}, second);
        for (int deg = 15; deg <= 45; deg += 15) {
            double a = Math.toRadians(deg);
            second = new float[] {(float) (cx - 100 * Math.cos(a)), (float) (cy - 100 * Math.sin(a))};
            touch(view, MotionEvent.ACTION_MOVE, new float[] {cx, cy}, second);
        }
        touch(view, SECOND_UP, new float[] {cx, cy}, second);
        touch(view, MotionEvent.ACTION_UP, new float[] {cx, cy});

        click(editor, R.id.menu_ed_norm_rotate);
        int w = view.getWidth(), h = view.getHeight();
        assertTrue(same(Color.GREEN, at(editor, (int) cx, (int) cy)));
        // Neither corner is green, so the twisted picture, once turned, is drawn fully inside the
        // view.
        assertFalse("the turned picture fits inside the view",
                same(Color.GREEN, at(editor, 2, 2)) || same(Color.GREEN, at(editor, w - 3, h - 3)));
    }
}
