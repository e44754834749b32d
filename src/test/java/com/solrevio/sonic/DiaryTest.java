/*
 * Robolectric tests for the diary screen. Rows are written straight through app().dataManager, the
 * diary is opened from the main screen's bottom menu, and settle lets posted and delayed work run
 * for 100 ms before the checks. The checks cover the calendar grid's adapter of DayInfo cells, the
 * marks drawn in its child views, the list view, and delete mode with its dialogs. cellOf finds a
 * date's adapter position and mark reads a view from the matching child; the tests that read child
 * views start with Host.layOut. Dates travel as yyyyMMdd strings, and thisMonth builds them for
 * the current month.
 */
package com.solrevio.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevio.data.DayInfo;
import com.solrevio.data.DiaryData;
import com.solrevio.widget.MenuButtonGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

/** The diary: its calendar with marks, month to month, the list, delete mode, today and a tapped day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryTest {

    /** From the app's start, the bottom menu's diary tab. */
    static DiaryActivity openDiary() {
        // Shortcut for tests that need no particular main screen: it starts the app first.
        return openDiary(Host.start());
    }

    /**
     * Item 4 of menugroup_mn is the diary tab; Host.follow turns the intent it started into the
     * DiaryActivity that is returned.
     */
    static DiaryActivity openDiary(SonicActivity main) {
        ((MenuButtonGroup) main.findViewById(R.id.menugroup_mn)).getItemAt(4).performClick();
        return Host.follow(main, DiaryActivity.class);
    }

    static void settle() {
        // idleFor also advances the looper's clock by 100 ms, so messages delayed within that time
        // run too, which idle() alone would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static Applications app() {
        return Applications.getInstance();
    }

    /** yyyyMMdd of the given day of the current month. */
    static String thisMonth(int day) {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so 1 is added; in the third month, thisMonth(10) gives
        // the four-digit year followed by 0310.
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, day);
    }

    static int cellOf(GridView grid, String date) {
        // Scans all 42 cells, including the leading and trailing days of the next-door months; the
        // cells are consecutive days, so each date matches at most one cell.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((DayInfo) grid.getAdapter().getItem(i)).getDate().equals(date)) return i;
        }
        throw new AssertionError("no cell for " + date);
    }

    static View mark(GridView grid, int cell, int id) {
        // getChildAt indexes only the children on screen, so the first visible position is
        // subtracted to map an adapter position to its child; a cell that is off screen gives null
        // and the findViewById call throws.
        return grid.getChildAt(cell - grid.getFirstVisiblePosition()).findViewById(id);
    }

    @Test
    public void calendarMarksMovesMonthsAndOpensTappedDay() throws Exception {
        Host.layOut();
        // create returns the new row id, which the update below uses to find this row.
        long id = app().dataManager.create(new DiaryData(thisMonth(10), -1, -1, "Heard the heartbeat", ""));
        DiaryData pics = new DiaryData();
        pics.memo = "Heard the heartbeat";
        // Both picture fields get a path ending in '|', which is enough for the day to show the
        // picture mark checked below.
        pics.pic0 = pics.pic1 = "/sdcard/x.jpg|";
        app().dataManager.updateDiaryData((int) id, pics);

        DiaryActivity diary = openDiary();
        settle();
        GridView grid = diary.findViewById(R.id.grid_calendar_dr);
        TextView title = diary.findViewById(R.id.tv_datetitle_dr);
        Calendar now = Calendar.getInstance();
        String month = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1);
        // The title shows the year, a dash and the unpadded month, for example year-3 in the third
        // month.
        assertEquals(month, title.getText().toString());
        // 42 cells are six weeks of seven days.
        assertEquals(42, grid.getAdapter().getCount());
        int tenth = cellOf(grid, thisMonth(10));
        assertNotNull(mark(grid, tenth, R.id.calendar_item_memo).getBackground());
        assertNotNull(mark(grid, tenth, R.id.calendar_item_picture).getBackground());
        // The next day has no entry, so its memo mark has no background.
        assertNull(mark(grid, tenth + 1, R.id.calendar_item_memo).getBackground());
        Host.picture(diary, "diary_calendar");

        // btn_prev_month_dr and right_1 move in opposite directions, as do btn_next_month_dr and
        // left_1, so each pair returns to the starting month.
        diary.findViewById(R.id.btn_prev_month_dr).performClick();
        assertFalse(month.equals(title.getText().toString()));
        diary.findViewById(R.id.right_1).performClick();
        assertEquals(month, title.getText().toString());
        diary.findViewById(R.id.btn_next_month_dr).performClick();
        diary.findViewById(R.id.left_1).performClick();
        assertEquals(month, title.getText().toString());

        // Tapping the tenth's cell opens NoteActivity for that day, which shows the date as
        // yyyy-MM-dd.
        grid.performItemClick(grid.getChildAt(tenth), tenth, 0);
        NoteActivity note = Host.follow(diary, NoteActivity.class);
        String date = thisMonth(10);
        assertEquals(date.substring(0, 4) + "-" + date.substring(4, 6) + "-10",
                ((TextView) note.findViewById(R.id.tv_datetitle_nt)).getText().toString());
        // The note text begins with the memo and a line break.
        assertTrue(((TextView) note.findViewById(R.id.textfield)).getText().toString().startsWith("Heard the heartbeat\n"));
    }

    @Test
    public void listShowsEachDayAndDeleteModeRemovesTickedRows() throws Exception {
        Host.layOut();
        app().dataManager.create(new DiaryData("20260301", -1, -1, "First kick", ""));
        // A memo of spaces only is expected to be listed with the dr_nodata text instead.
        long gone = app().dataManager.create(new DiaryData("20260302", -1, -1, "  ", ""));

        DiaryActivity diary = openDiary();
        diary.findViewById(R.id.btn_listmode_dr).performClick();
        settle();
        ListView list = diary.findViewById(R.id.listview_dr);
        assertEquals(2, list.getAdapter().getCount());
        View top = list.getChildAt(0);
        // The later date is listed first, formatted as yyyy. MM. dd.
        assertEquals("2026. 03. 02", ((TextView) top.findViewById(R.id.date_dr_item)).getText().toString());
        assertEquals(diary.getString(R.string.dr_nodata), ((TextView) top.findViewById(R.id.memo_dr_item)).getText().toString());
        assertEquals("First kick", ((TextView) list.getChildAt(1).findViewById(R.id.memo_dr_item)).getText().toString());

        // The first tap of the delete button enters delete mode and shows the tick boxes; a second
        // tap with a row ticked asks cm_delete_msg before deleting.
        diary.findViewById(R.id.menu_dr_delete).performClick();
        settle();
        CheckBox tick = list.getChildAt(0).findViewById(R.id.check_dr_item);
        assertEquals(View.VISIBLE, tick.getVisibility());
        tick.performClick();
        Host.picture(diary, "diary_delete");
        diary.findViewById(R.id.menu_dr_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(diary.getString(R.string.cm_delete_msg),
                ((TextView) confirm.findViewById(R.id.dialog_text)).getText().toString());
        confirm.findViewById(R.id.dialog_btn_ok).performClick();
        settle();

        // After OK, the ticked row is gone from both the adapter and the database, and delete mode
        // has ended, so the tick boxes are hidden again.
        assertEquals(1, list.getAdapter().getCount());
        assertNull(app().getDiaryData((int) gone));
        assertEquals(View.GONE, ((CheckBox) list.getChildAt(0).findViewById(R.id.check_dr_item)).getVisibility());
    }

    @Test
    public void everyMonthShowsSixWeeksOfRealConsecutiveDaysFromSunday() throws Exception {
        DiaryActivity diary = openDiary();
        GridView grid = diary.findViewById(R.id.grid_calendar_dr);
        // Non-lenient parsing rejects impossible dates such as a 13th month, so a bad cell date
        // fails the test instead of rolling over.
        SimpleDateFormat key = new SimpleDateFormat("yyyyMMdd");
        key.setLenient(false);
        // Thirteen months always cross at least one year boundary.
        for (int month = 0; month < 13; month++) {
            Calendar day = Calendar.getInstance();
            day.setTime(key.parse(((DayInfo) grid.getAdapter().getItem(0)).getDate()));
            assertEquals(Calendar.SUNDAY, day.get(Calendar.DAY_OF_WEEK));
            int first = -1;
            for (int i = 0; i < 42; i++) {
                DayInfo cell = (DayInfo) grid.getAdapter().getItem(i);
                // Each cell must hold the day after the one before it, continuing across month
                // ends.
                assertEquals(key.format(day.getTime()), cell.getDate());
                if (first < 0 && cell.isInMonth()) first = i;
                day.add(Calendar.DATE, 1);
            }
            assertEquals("1", ((DayInfo) grid.getAdapter().getItem(first)).getTextDay());
            // There is always at least one leading cell from the month before; a month that starts
            // on a Sunday puts its first day at position 7, after a full week of the month before.
            assertTrue(first >= 1 && first <= 7);
            diary.findViewById(R.id.btn_next_month_dr).performClick();
        }
    }

    @Test
    public void deleteModeEndsWithNothingTickedOrOnBack() throws Exception {
        Host.layOut();
        long id = app().dataManager.create(new DiaryData("20260301", -1, -1, "First kick", ""));
        DiaryActivity diary = openDiary();
        diary.findViewById(R.id.btn_listmode_dr).performClick();
        settle();
        ListView list = diary.findViewById(R.id.listview_dr);
        View delete = diary.findViewById(R.id.menu_dr_delete);

        delete.performClick();
        settle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.check_dr_item).getVisibility());
        // The latest dialog is kept so that assertSame can prove the second tap, with nothing
        // ticked, showed no new dialog and simply left delete mode.
        Dialog shown = ShadowDialog.getLatestDialog();
        delete.performClick();
        settle();
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.check_dr_item).getVisibility());

        delete.performClick();
        ((CheckBox) list.getChildAt(0).findViewById(R.id.check_dr_item)).performClick();
        // Back with a row ticked only leaves delete mode: the screen stays open and the row is not
        // deleted.
        diary.onBackPressed();
        settle();
        assertFalse(diary.isFinishing());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.check_dr_item).getVisibility());
        assertNotNull(app().getDiaryData((int) id));
    }

    /** Delete tapped at once after switching to the list, before its rows are loaded, enters delete mode;
     *  Cancel on a quit asked again after that confirmed delete keeps the diary open. */
    @Test
    @Config(shadows = Host.PlatformDialogs.class)
    public void deleteBeforeTheListLoadsThenQuitCancelled() throws Exception {
        Host.layOut();
        long id = app().dataManager.create(new DiaryData("20260301", -1, -1, "First kick", ""));
        DiaryActivity diary = openDiary();
        cancelQuit(diary);

        diary.findViewById(R.id.btn_listmode_dr).performClick();
        // There is no settle between these two taps, so the delete tap arrives before the list's
        // rows are loaded.
        diary.findViewById(R.id.menu_dr_delete).performClick();
        settle();
        CheckBox tick = ((ListView) diary.findViewById(R.id.listview_dr)).getChildAt(0).findViewById(R.id.check_dr_item);
        assertEquals(View.VISIBLE, tick.getVisibility());
        tick.performClick();
        diary.findViewById(R.id.menu_dr_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        settle();
        assertNull(app().getDiaryData((int) id));

        cancelQuit(diary);
        assertFalse(diary.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Taps the Quit tab and answers Cancel. */
    static void cancelQuit(DiaryActivity diary) {
        ((MenuButtonGroup) diary.findViewById(R.id.menugroup_dr)).getItemAt(0).performClick();
        // Item 0 of menugroup_dr is Quit; its dialog is answered Cancel, and the looper is
        // settled.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        settle();
    }
}
