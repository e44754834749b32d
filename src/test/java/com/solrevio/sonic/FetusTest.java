/*
 * Drives the baby-profile screens through Robolectric as a user would. Each test starts the app
 * with Host, taps views or menu tabs, then uses Host.follow to reach the screen that was started
 * next, and checks both the widgets and the fetus table. The static helpers chain into each other:
 * registerFirst answers the first-start prompt, fetusScreen builds on it to reach the list through
 * Settings, and add builds on the list. Every click idles the main looper so that posted work and
 * screen starts have happened before the next step. names and db read the database the app itself
 * holds, so assertions see what the screens wrote.
 */
package com.solrevio.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevio.widget.MenuButtonGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Fetus profiles: add and edit (FetusEditActivity), the list, choose and delete (FetusActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FetusTest {

    /** The first start asks to register a baby; its OK opens the edit screen, whose Save returns to the main screen. */
    @Test
    public void addFirstFetusFromStart() throws Exception {
        SonicActivity main = Host.start();
        FetusEditActivity edit = registerFirst(main);
        Host.picture(edit, "fetusedit");
        Calendar due = Calendar.getInstance();
        // 280 days is a full term, so a due date 280 - 140 - 3 = 137 days ahead means 143 days,
        // which is 20 weeks 3 days, have passed; the main screen's week text must start with
        // exactly that.
        due.add(Calendar.DAY_OF_YEAR, 280 - 7 * 20 - 3); // 20 weeks 3 days along
        // The padded name checks that surrounding spaces are trimmed before saving: both the
        // screen and the table hold plain Mia.
        fill(edit, "  Mia  ", due);
        click(edit, R.id.btn_ok_ff);

        main = Host.follow(edit, SonicActivity.class);
        assertEquals("Mia", text(main, R.id.tv_baby_name));
        assertTrue(text(main, R.id.tv_weekdays), text(main, R.id.tv_weekdays).startsWith("20 weeks 3 days"));
        assertEquals("[Mia]", names());
        Cursor c = db().rawQuery("SELECT fts_edd FROM fetus", null);
        c.moveToFirst();
        // %tF gives the year-month-day of the due date, so the stored fts_edd is that day at
        // midnight, whatever time of day the Calendar was built at.
        assertEquals(String.format("%tF 00:00:00", due), c.getString(0));
        c.close();
    }

    /** Tapping the baby's name on the main screen opens its edit screen; Save returns there with the new name. */
    @Test
    public void editFromMainScreen() {
        FetusEditActivity edit = registerFirst(Host.start());
        fill(edit, "Mia", Calendar.getInstance());
        click(edit, R.id.btn_ok_ff);
        SonicActivity main = Host.follow(edit, SonicActivity.class);
        // The name area gets real down and up touch events rather than performClick, so whatever
        // listens for touches on it is reached.
        touch(main.findViewById(R.id.ll_baby_name));
        // Advances the looper clock by a second rather than only idling, so work the touch posts
        // with a delay of up to a second runs before the edit screen is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        edit = Host.follow(main, FetusEditActivity.class);
        assertEquals("Mia", ((EditText) edit.findViewById(R.id.et_name_ff)).getText().toString());
        fill(edit, "Emma", Calendar.getInstance());
        click(edit, R.id.btn_ok_ff);
        assertEquals("Emma", text(Host.follow(edit, SonicActivity.class), R.id.tv_baby_name));
        assertEquals("[Emma]", names());
    }

    /** A blank name, or one over 20 characters, gives dlg_err_name and saves nothing; 20 is enough. */
    @Test
    public void nameMustBeOneToTwentyCharacters() {
        FetusEditActivity edit = registerFirst(Host.start());
        // Both bad names are tried on the same screen: three spaces, which is empty once trimmed,
        // and 21 letters, one over the limit.
        for (String bad : new String[] {"   ", "ABCDEFGHIJKLMNOPQRSTU"}) {
            fill(edit, bad, Calendar.getInstance());
            // btn_ok_ff2 saves just as btn_ok_ff does, as the accepted 20-letter name below shows.
            click(edit, R.id.btn_ok_ff2);
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertEquals(edit.getString(R.string.dlg_err_name), text(d, R.id.dialog_text));
            // Closing the error must leave the edit screen open and the table empty, so the next
            // pass starts from the same state.
            d.findViewById(R.id.dialog_btn_ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(edit.isFinishing());
            assertEquals("[]", names());
        }
        // Exactly 20 letters is accepted, saved and leads back to the main screen.
        fill(edit, "ABCDEFGHIJKLMNOPQRST", Calendar.getInstance());
        click(edit, R.id.btn_ok_ff2);
        Host.follow(edit, SonicActivity.class);
        assertEquals("[ABCDEFGHIJKLMNOPQRST]", names());
    }

    /** The list shows each baby with its due date; the new one is the active one (filled radio). */
    @Test
    public void listAddAndChoose() throws Exception {
        // fetusScreen registers Mia and add then saves Leo, so row 0 is Mia and row 1 is Leo, who
        // is due on the fixed date add sets.
        FetusActivity list = add(fetusScreen("Mia"), "Leo");
        Host.picture(list, "fetus");

        ListView lv = list.findViewById(R.id.listview_ft);
        assertEquals(2, lv.getChildCount());
        assertEquals("Leo", text(lv.getChildAt(1), R.id.fetus_name_item));
        assertEquals("2027-03-05", text(lv.getChildAt(1), R.id.fetus_estimatedate_item));
        // cf_radio_s marks the active baby; the one added last has been made active.
        assertEquals(R.drawable.cf_radio, radio(lv, 0));
        assertEquals(R.drawable.cf_radio_s, radio(lv, 1));

        // Tapping Mia's radio makes her the current baby, here and on the main screen.
        touch(lv.getChildAt(0).findViewById(R.id.ll_fetus_check_area));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.cf_radio_s, radio(lv, 0));
        assertEquals(R.drawable.cf_radio, radio(lv, 1));
        // Back from the list leads to Settings, and back from Settings to the main screen, which
        // must now show the newly chosen baby.
        list.onBackPressed();
        SettingActivity settings = Host.follow(list, SettingActivity.class);
        settings.onBackPressed();
        SonicActivity main = Host.follow(settings, SonicActivity.class);
        assertEquals("Mia", text(main, R.id.tv_baby_name));
    }

    /** Tapping a name opens that baby's edit screen, filled in; Save rewrites it and returns to the list. */
    @Test
    public void editFromList() {
        FetusActivity list = fetusScreen("Mia");
        ListView lv = list.findViewById(R.id.listview_ft);
        // Tapping the row's name with touch events opens that baby's edit screen, already filled
        // in from the table.
        touch(lv.getChildAt(0).findViewById(R.id.fetus_name_item));
        FetusEditActivity edit = Host.follow(list, FetusEditActivity.class);
        EditText name = edit.findViewById(R.id.et_name_ff);
        assertEquals("Mia", name.getText().toString());
        Calendar due = Calendar.getInstance();
        // A fixed due date gives a known text to compare with the list row after saving.
        due.set(2026, Calendar.JANUARY, 31);
        fill(edit, "Emma", due);
        click(edit, R.id.btn_ok_ff);
        // An edit opened from the list returns to the list on Save, not to the main screen.
        list = Host.follow(edit, FetusActivity.class);
        lv = list.findViewById(R.id.listview_ft);
        assertEquals("Emma", text(lv.getChildAt(0), R.id.fetus_name_item));
        assertEquals("2026-01-31", text(lv.getChildAt(0), R.id.fetus_estimatedate_item));
        assertEquals("[Emma]", names());
    }

    /** A row's Delete asks with fe_warn_delete; Cancel keeps the baby, OK removes it and the active baby stays active. */
    @Test
    public void deleteFromList() {
        FetusActivity list = add(fetusScreen("Mia"), "Leo");
        ListView lv = list.findViewById(R.id.listview_ft);
        // date_dr_item is the row's Delete button; row 0 is Mia, who is not active because Leo was
        // added last.
        lv.getChildAt(0).findViewById(R.id.date_dr_item).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.fe_warn_delete), text(d, R.id.dialog_text));
        // Cancel must leave both babies in the table.
        d.findViewById(R.id.dialog_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Mia, Leo]", names());

        lv.getChildAt(0).findViewById(R.id.date_dr_item).performClick();
        // OK removes Mia only; the ListView is then looked up again before its rows are read.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Leo]", names());
        lv = list.findViewById(R.id.listview_ft);
        assertEquals(1, lv.getChildCount());
        assertEquals("Leo", text(lv.getChildAt(0), R.id.fetus_name_item));
        // Leo keeps the filled radio after the other baby is deleted.
        assertEquals(R.drawable.cf_radio_s, radio(lv, 0));
        // Tab 1 of the list's menu leads to the main screen, which shows the surviving active
        // baby.
        tab(list, R.id.menugroup_fe, 1);
        assertEquals("Leo", text(Host.follow(list, SonicActivity.class), R.id.tv_baby_name));
    }

    /** Each managed dialog acts on its own answer: a Delete confirmed after a cancelled quit deletes the row. */
    @Test
    @Config(shadows = Host.PlatformDialogs.class)
    public void deleteAfterCancelledQuit() {
        // Three babies give a middle row to delete. With the PlatformDialogs shadows in place, a
        // cancelled Delete followed by a cancelled quit from tab 0 must keep all three, and the
        // later OK must answer the second Delete, removing Leo only while the list stays open.
        FetusActivity list = add(add(fetusScreen("Mia"), "Leo"), "Ava");
        ListView lv = list.findViewById(R.id.listview_ft);
        lv.getChildAt(1).findViewById(R.id.date_dr_item).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tab(list, R.id.menugroup_fe, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Mia, Leo, Ava]", names());

        lv.getChildAt(1).findViewById(R.id.date_dr_item).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Mia, Ava]", names());
        assertFalse(list.isFinishing());
    }

    /** On the edit screen, Cancel on a quit asked again after an accepted name error keeps the screen open. */
    @Test
    @Config(shadows = Host.PlatformDialogs.class)
    public void editQuitCancelledAfterNameError() {
        FetusEditActivity edit = registerFirst(Host.start());
        // Tab 0 of the edit screen asks whether to quit; this first Cancel must not carry over to
        // later dialogs.
        tab(edit, R.id.menugroup_fe, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A blank name raises the name error, which is accepted with OK.
        fill(edit, "   ", Calendar.getInstance());
        click(edit, R.id.btn_ok_ff);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Asked again, Cancel must still keep the screen: it must not be finishing, and the app's
        // own process must not have been killed, which ShadowProcess records.
        tab(edit, R.id.menugroup_fe, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(edit.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Back and Cancel on the edit screen return to the list; the list's menu and back go where the code sends them. */
    @Test
    public void menuAndBack() {
        FetusActivity list = fetusScreen("Mia");
        // btn_new_fe opens an empty edit screen for a new baby.
        click(list, R.id.btn_new_fe);
        FetusEditActivity edit = Host.follow(list, FetusEditActivity.class);
        // Back, like Cancel below, returns to the list without saving, so the table still holds
        // only Mia.
        edit.onBackPressed();
        list = Host.follow(edit, FetusActivity.class);
        click(list, R.id.btn_new_fe);
        edit = Host.follow(list, FetusEditActivity.class);
        click(edit, R.id.btn_cancel_ff);
        list = Host.follow(edit, FetusActivity.class);
        assertEquals("[Mia]", names());
        // Tab 3 starts the growth screen and finishes the list behind it.
        tab(list, R.id.menugroup_fe, 3);
        assertEquals(GrowthActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    // ---- helpers: the user's steps ----

    /** Answers the first start's "register your baby" dialog and returns the edit screen it opens. */
    static FetusEditActivity registerFirst(SonicActivity main) {
        // Only valid right after Host.start with an empty fetus table, when the latest dialog is
        // the register prompt.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dlg_registerfetus), text(d, R.id.dialog_text));
        d.findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Host.follow(main, FetusEditActivity.class);
    }

    /** Starts the app, registers a baby and opens Settings, then the baby list. */
    static FetusActivity fetusScreen(String name) {
        FetusEditActivity edit = registerFirst(Host.start());
        fill(edit, name, Calendar.getInstance());
        click(edit, R.id.btn_ok_ff);
        SonicActivity main = Host.follow(edit, SonicActivity.class);
        // Row 0 of Settings opens the baby list.
        SettingActivity settings = SettingTest.settings(main);
        SettingTest.row(settings, 0);
        return Host.follow(settings, FetusActivity.class);
    }

    /** Adds a baby due 2027-03-05 through the list's Add button and returns the list it comes back to. */
    static FetusActivity add(FetusActivity list, String name) {
        click(list, R.id.btn_new_fe);
        FetusEditActivity edit = Host.follow(list, FetusEditActivity.class);
        Calendar due = Calendar.getInstance();
        // Calendar.set keeps the current time of day; only the date reaches the picker.
        due.set(2027, Calendar.MARCH, 5);
        fill(edit, name, due);
        click(edit, R.id.btn_ok_ff);
        return Host.follow(edit, FetusActivity.class);
    }

    /**
     * Sets the name and the picker's year, month and day without pressing any button, so callers
     * choose which save or cancel button follows; Calendar's 0-based month is what updateDate
     * expects.
     */
    static void fill(FetusEditActivity edit, String name, Calendar due) {
        ((EditText) edit.findViewById(R.id.et_name_ff)).setText(name);
        ((DatePicker) edit.findViewById(R.id.dp_date_ff)).updateDate(
                due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Idles the main looper after the click, so dialogs and started screens are in place when the
     * caller looks for them.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the item at a position in a MenuButtonGroup, then idles; the tests use 0 for quit, 1
     * for the main screen and 3 for growth.
     */
    static void tab(Activity a, int group, int index) {
        ((MenuButtonGroup) a.findViewById(group)).getItemAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a down and, 50 ms later, an up at point (1,1) of the view: a tap for views that react
     * to touch rather than clicks. Nothing is idled here, so callers idle when they need posted
     * work done.
     */
    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * The three text overloads read a TextView from an activity, a dialog or a row view; each
     * fails with a ClassCastException if the id is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resource id that the row's radio drawable was created from, through Robolectric's
     * drawable shadow, so tests compare it with cf_radio or cf_radio_s.
     */
    static int radio(ListView lv, int row) {
        return shadowOf(((android.widget.ImageView) lv.getChildAt(row).findViewById(R.id.btn_fetus_radio))
                .getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the db field of the app's DataManager, so queries see the same database the screens
     * write.
     */
    static android.database.sqlite.SQLiteDatabase db() {
        return Applications.getInstance().getDataManager().db;
    }

    /**
     * Formats the names as List.toString, for example [Mia, Leo], and as [] when the table is
     * empty; there is no ORDER BY, so the order is the one the query returns.
     */
    static String names() {
        List<String> names = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT fts_name FROM fetus", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names.toString();
    }

    /** Deleting a baby that is not the active one removes its album photos too. */
    @Test
    public void deleteOtherBabyRemovesItsPhotos() {
        FetusActivity list = add(fetusScreen("Mia"), "Leo");
        Applications app = Applications.getInstance();
        // Selecting index 1 makes Leo current so the stored photo is filed under his uid;
        // switching back to 0 leaves Mia active, so the later delete is of a baby that is not
        // current.
        app.setFetusPropIndex(1);
        String leo = app.getCurFetusUid();
        // A small blank bitmap stored as a camera photo for the album is enough to create a photo
        // row and its thumbnail file.
        assertTrue(app.addImagesOnTime(android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888),
                DataManager.SOURCE_TYPE_CAMERA, DataManager.STORE_TYPE_ALBUM, new java.util.Date(), new java.util.Date()));
        app.setFetusPropIndex(0);
        // pht_shortcut holds the path of the thumbnail file, which must exist before the delete.
        Cursor c = db().rawQuery("SELECT pht_shortcut FROM photo WHERE pht_fetus_uid=?", new String[] {leo});
        assertTrue(c.moveToFirst());
        java.io.File thumbnail = new java.io.File(c.getString(0));
        c.close();
        assertTrue(thumbnail.exists());

        ListView lv = list.findViewById(R.id.listview_ft);
        // Row 1 is Leo; confirming his Delete must remove his photo rows and the thumbnail file
        // along with the profile.
        lv.getChildAt(1).findViewById(R.id.date_dr_item).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Mia]", names());
        c = db().rawQuery("SELECT _id FROM photo WHERE pht_fetus_uid=?", new String[] {leo});
        assertEquals(0, c.getCount());
        c.close();
        assertFalse(thumbnail.exists());
    }
}
