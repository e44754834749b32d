/*
 * Drives the appointment screens under Robolectric, starting from the main screen through Host,
 * with taps and clicks. It then checks what each screen shows, the rows in the alarm and
 * alarm_noti tables, queried through the data manager's database, and the alarms held by the
 * shadow AlarmManager. Screens are followed with Host.follow after each action that opens one. The
 * main looper is idled wherever posted work has to run first. The helpers at the end find views,
 * format dates as the tables store them, and count matching rows.
 */
package com.solrevio.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solrevio.data.AlarmData;
import com.solrevio.data.NotiData;
import com.solrevio.widget.CalendarAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Appointments: the calendar, the detail with its reminders, the list, and the reminder receiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {

    @Test
    public void calendarShowsMonthMovesAndOpensLaterDay() throws Exception {
        AlarmActivity cal = openCalendar(Host.start());
        Calendar month = Calendar.getInstance();
        // Six weeks of seven days.
        assertEquals(42, adapter(cal).getCount());
        assertEquals(title(month), monthTitle(cal));
        // An appointment on the last cell's day: marked once the month is drawn again.
        Date last = new SimpleDateFormat("yyyyMMddHH").parse(adapter(cal).getItem(41).getDate() + "12");
        Applications.getInstance().getDataManager().create(new AlarmData(last, new HashSet<NotiData>()));

        // Two clicks that, as the next assertion shows, move the calendar forward two months.
        cal.findViewById(R.id.btn_next_month_al).performClick();
        cal.findViewById(R.id.right_3).performClick();
        month.add(Calendar.MONTH, 2);
        assertEquals(title(month), monthTitle(cal));
        cal.findViewById(R.id.left_5).performClick();
        cal.findViewById(R.id.btn_prev_month_al).performClick();
        month.add(Calendar.MONTH, -2);
        assertEquals(title(month), monthTitle(cal));
        // Runs the posted redraw before the grid's children are read.
        shadowOf(Looper.getMainLooper()).idle();
        Host.picture(cal, "alarm");
        assertEquals(R.drawable.dr_ic_appoint_on, shadowOf(grid(cal).getChildAt(41)
                .findViewById(R.id.calendar_item_appoint).getBackground()).getCreatedFromResId());
        // The cell next to it stays unmarked, so the mark belongs to that day alone.
        assertFalse(adapter(cal).getItem(40).hasAlarm());

        // The first cell is always before today: the later-date dialog, and nothing opens.
        grid(cal).performItemClick(null, 0, 0);
        assertEquals(cal.getString(R.string.al_laterdate),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        assertFalse(cal.isFinishing());

        // The last cell is always a later day: its detail opens as a new appointment.
        String day = adapter(cal).getItem(41).getDate();
        grid(cal).performItemClick(null, 41, 0);
        AlarmDetailActivity detail = Host.follow(cal, AlarmDetailActivity.class);
        assertEquals(day, detail.getIntent().getStringExtra("date"));
        // -1 marks a new appointment, not a stored one.
        assertEquals(-1, detail.getIntent().getIntExtra("alarmId", 0));
    }

    @Test
    public void detailSavesRemindersAndMainShowsNextAppointment() throws Exception {
        AlarmDetailActivity detail = openLastDay(Host.start());
        Host.picture(detail, "alarm_detail");
        // Noon of the last cell's day, the appointment moment.
        Calendar at = dayOf(detail, 12, 0);
        assertEquals(new SimpleDateFormat("EEE, MMM d, yyyy", Locale.ENGLISH).format(at.getTime()),
                text(detail, R.id.tv_alarm_detail_date));
        tick(detail, 4);
        tick(detail, 5);
        tick(detail, 0);
        // Row 0 is turned on and then off again, so only rows 4 and 5 stay ticked.
        tick(detail, 0); // ticked off again
        assertEquals(R.drawable.cb_alarm_detail_uncheck, imageOf(detail, R.id.iv_alarm_detail_noti_time_0));
        assertEquals(R.drawable.cb_alarm_detail_check, imageOf(detail, R.id.iv_alarm_detail_noti_time_4));
        detail.findViewById(R.id.btn_save_alarm_detail).performClick();

        // Came from the main screen: back there, showing the appointment as the next one.
        SonicActivity main = Host.follow(detail, SonicActivity.class);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd ahh:mm").format(at.getTime()),
                text(main, R.id.tv_appointment_first));

        // db() formats the moment as it is stored in the date columns.
        assertEquals(1, count("select * from alarm where alarm_set_date=?", db(at)));
        List<Long> reminders = new ArrayList<>();
        // Row 4 is 1440 minutes (one day) early and row 5 is 4320 minutes (three days) early. At
        // noon, row 5's reminder is noon three days before.
        for (int[] option : new int[][]{{4, 1440}, {5, 4320}}) {
            Calendar r = (Calendar) at.clone();
            r.add(Calendar.MINUTE, -option[1]);
            assertEquals(1, count("select * from alarm_noti where noti_option=? and noti_date=?",
                    String.valueOf(option[0]), db(r)));
            reminders.add(r.getTimeInMillis());
        }
        List<ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
        // Only the two ticked reminders are scheduled. Row 0 was unticked.
        assertEquals(2, alarms.size());
        for (ScheduledAlarm a : alarms) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
            // Each matched time is removed, so two alarms cannot pass on the same reminder.
            assertTrue(reminders.remove(a.getTriggerAtMs()));
            Intent fired = shadowOf(a.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        }
    }

    @Test
    public void listShowsFutureFirstEditsAndDeletes() throws Exception {
        Host.layOut();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DATE, -1);
        // Yesterday's appointment, stored before the main screen starts.
        Applications.getInstance().getDataManager().create(new AlarmData(past.getTime(), new HashSet<NotiData>()));
        SonicActivity main = Host.start();
        Calendar at = saveLastDay(main, 4, 5);
        main = Host.follow(main, SonicActivity.class);

        AlarmManageActivity list = openList(main);
        Host.picture(list, "alarmmanage");
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd   a hh:mm");
        // The later appointment is listed above yesterday's.
        assertEquals(shown.format(at.getTime()), text(row(list, 0), R.id.tv_am_datetime));
        assertEquals(shown.format(past.getTime()), text(row(list, 1), R.id.tv_am_datetime));

        // Edit: the stored reminders are ticked; 3 days is replaced by 6 hours.
        touch(row(list, 0).findViewById(R.id.tv_am_datetime));
        AlarmDetailActivity detail = Host.follow(list, AlarmDetailActivity.class);
        assertEquals(R.drawable.cb_alarm_detail_check, imageOf(detail, R.id.iv_alarm_detail_noti_time_5));
        // The stored noon is restored in the picker.
        assertEquals(12, ((TimePicker) detail.findViewById(R.id.tp_alarm_detail)).getHour());
        tick(detail, 5);
        tick(detail, 3);
        detail.findViewById(R.id.btn_save_alarm_detail).performClick();
        main = Host.follow(detail, SonicActivity.class);
        assertEquals(0, count("select * from alarm_noti where noti_option=5"));
        assertEquals(2, count("select * from alarm_noti where noti_option in (3,4)"));
        // Row 3 is 360 minutes (six hours) early. The times are sorted, so one day before comes
        // first.
        assertEquals(Arrays.asList(at.getTimeInMillis() - 1440 * 60000L, at.getTimeInMillis() - 360 * 60000L),
                triggerTimes());

        // Delete: the row, its reminders and their system alarms go; the add button opens the calendar.
        list = openList(main);
        row(list, 0).findViewById(R.id.btn_fe_delete).performClick();
        assertEquals(0, count("select * from alarm where alarm_set_date=?", db(at)));
        assertEquals(0, count("select * from alarm_noti where noti_option in (3,4)"));
        assertEquals(0, shadowOf(alarmManager()).getScheduledAlarms().size());
        // Only yesterday's appointment is left.
        assertEquals(1, ((ListView) list.findViewById(R.id.listview_ft)).getAdapter().getCount());
        list.findViewById(R.id.btn_addalarm_am).performClick();
        Host.follow(list, AlarmActivity.class);
    }

    @Test
    public void reminderPostsNotificationAndBootRegistersAgain() throws Exception {
        SonicActivity main = Host.start();
        saveLastDay(main, 4, 5);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();

        // A broadcast without the alarm code is ignored.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());

        // The system fires a reminder: its PendingIntent's broadcast.
        alarms.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder notification is posted under id 1.
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        assertEquals(app.getString(R.string.cm_alarmnotify_title), shadowOf(n).getContentTitle().toString());
        assertEquals(app.getString(R.string.cm_alarmnotify_text), shadowOf(n).getContentText().toString());
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SonicActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("alarm", false));

        // A reboot loses the system alarms; BOOT_COMPLETED registers every future reminder again,
        // under its row id, and leaves a past one out.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -2);
        NotiData old = new NotiData();
        old.notiOption = 0;
        old.notiDate = past.getTime();
        old.notiSound = "";
        HashSet<NotiData> olds = new HashSet<>();
        olds.add(old);
        Applications.getInstance().getDataManager().create(new AlarmData(new Date(), olds));
        // The future reminders' times, to compare after the reboot.
        List<Long> before = triggerTimes();
        // Cancelling changes the scheduled list, so a copy is iterated.
        for (ScheduledAlarm a : new ArrayList<>(alarms)) {
            alarmManager().cancel(a.operation);
        }
        assertEquals(0, triggerTimes().size());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The same times come back, and the past reminder adds none.
        assertEquals(before, triggerTimes());
        for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            // The request code of each PendingIntent is the reminder's row id.
            int id = shadowOf(a.operation).getRequestCode();
            Calendar r = Calendar.getInstance();
            r.setTimeInMillis(a.getTriggerAtMs());
            assertEquals(1, count("select * from alarm_noti where _id=? and noti_date=?", String.valueOf(id), db(r)));
        }
    }

    @Test
    public void reminderInThePastWritesNothing() throws Exception {
        AlarmActivity cal = openCalendar(Host.start());
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        grid(cal).performItemClick(null, cell(cal, today), 0);
        AlarmDetailActivity detail = Host.follow(cal, AlarmDetailActivity.class);
        // Midnight of today is already past, so saving must be refused.
        dayOf(detail, 0, 0);
        tick(detail, 0);
        detail.findViewById(R.id.btn_save_alarm_detail).performClick();
        assertEquals(detail.getString(R.string.al_laterdate),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        assertFalse(detail.isFinishing());
        // Nothing reaches the tables or the AlarmManager.
        assertEquals(0, count("select * from alarm"));
        assertEquals(0, count("select * from alarm_noti"));
        assertEquals(0, shadowOf(alarmManager()).getScheduledAlarms().size());
    }

    @Test
    public void decemberShowsAndOpensNextJanuaryDays() throws Exception {
        SonicActivity main = Host.start();
        Calendar jan = Calendar.getInstance();
        // Noon on 2 January of next year.
        jan.set(jan.get(Calendar.YEAR) + 1, Calendar.JANUARY, 2, 12, 0, 0);
        Applications.getInstance().getDataManager().create(new AlarmData(jan.getTime(), new HashSet<NotiData>()));
        AlarmActivity cal = openCalendar(main);
        // Titles are year-month without padding, so "-12" only ends December's title.
        while (!monthTitle(cal).endsWith("-12")) {
            cal.findViewById(R.id.btn_next_month_al).performClick();
        }
        String day = new SimpleDateFormat("yyyyMMdd").format(jan.getTime());
        cal.findViewById(R.id.btn_next_month_al).performClick();
        // cell throws when the day is absent, so this asserts that 31 December shows in January's
        // grid.
        cell(cal, (jan.get(Calendar.YEAR) - 1) + "1231"); // January opens with last December's days
        cal.findViewById(R.id.btn_prev_month_al).performClick();
        // Back in December, 2 January has to appear among the trailing cells.
        int pos = cell(cal, day);
        assertTrue(adapter(cal).getItem(pos).hasAlarm());
        grid(cal).performItemClick(null, pos, 0);
        assertEquals(day, Host.follow(cal, AlarmDetailActivity.class).getIntent().getStringExtra("date"));
    }

    /** Opens the calendar from the main screen's appointment area, as a tap does. */
    static AlarmActivity openCalendar(SonicActivity main) {
        touch(main.findViewById(R.id.llayout_appointment));
        // A second of looper time lets delayed work of the tap run before the next screen is
        // looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Host.follow(main, AlarmActivity.class);
    }

    /** Saves an appointment at 12:00 on the calendar's last day with the given reminders. */
    static Calendar saveLastDay(SonicActivity main, int... rows) throws Exception {
        AlarmDetailActivity detail = openLastDay(main);
        Calendar at = dayOf(detail, 12, 0);
        for (int r : rows) {
            tick(detail, r);
        }
        detail.findViewById(R.id.btn_save_alarm_detail).performClick();
        return at;
    }

    /** The main screen shows an appointment: its tap opens the list. */
    static AlarmManageActivity openList(SonicActivity main) {
        touch(main.findViewById(R.id.llayout_appointment));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Host.follow(main, AlarmManageActivity.class);
    }

    static View row(AlarmManageActivity list, int i) {
        return ((ListView) list.findViewById(R.id.listview_ft)).getChildAt(i);
    }

    static List<Long> triggerTimes() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            times.add(a.getTriggerAtMs());
        }
        Collections.sort(times);
        return times;
    }

    /** From the main screen through the calendar to the detail of its last cell, always a later day. */
    static AlarmDetailActivity openLastDay(SonicActivity main) {
        AlarmActivity cal = openCalendar(main);
        // Cell 41, the last one, is always a later day.
        grid(cal).performItemClick(null, 41, 0);
        return Host.follow(cal, AlarmDetailActivity.class);
    }

    /** Sets the detail's picker to hh:mm and returns that moment of its day. */
    static Calendar dayOf(AlarmDetailActivity detail, int hour, int minute) throws Exception {
        TimePicker picker = (TimePicker) detail.findViewById(R.id.tp_alarm_detail);
        picker.setHour(hour);
        picker.setMinute(minute);
        Calendar at = Calendar.getInstance();
        // The date extra parses to midnight with zero seconds, so only hour and minute need
        // setting to match the stored value.
        at.setTime(new SimpleDateFormat("yyyyMMdd").parse(detail.getIntent().getStringExtra("date")));
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return at;
    }

    static void tick(AlarmDetailActivity detail, int row) {
        // Row indexes 0 to 5 select from DETAIL_ROWS.
        touch(detail.findViewById(DETAIL_ROWS[row]));
    }

    static final int[] DETAIL_ROWS = {R.id.ll_alarm_detail_noti_time_0, R.id.ll_alarm_detail_noti_time_1,
            R.id.ll_alarm_detail_noti_time_2, R.id.ll_alarm_detail_noti_time_3,
            R.id.ll_alarm_detail_noti_time_4, R.id.ll_alarm_detail_noti_time_5};

    static int imageOf(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        // Searches the whole window.
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String db(Calendar c) {
        // The format of the alarm_set_date and noti_date columns.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
    }

    static int count(String sql, String... args) {
        // try-with-resources closes the cursor once it is counted.
        try (Cursor c = Applications.getInstance().getDataManager().db.rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    static int cell(AlarmActivity cal, String yyyyMMdd) {
        // Scans all 42 cells and fails the test when the day is not shown.
        for (int i = 0; i < 42; i++) {
            if (adapter(cal).getItem(i).getDate().equals(yyyyMMdd)) {
                return i;
            }
        }
        throw new AssertionError("no cell for " + yyyyMMdd);
    }

    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 40 ms apart at (2, 2) of the view, which is read as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    static GridView grid(AlarmActivity cal) {
        return (GridView) cal.findViewById(R.id.grid_calendar_al);
    }

    static CalendarAdapter adapter(AlarmActivity cal) {
        return (CalendarAdapter) grid(cal).getAdapter();
    }

    static String monthTitle(AlarmActivity cal) {
        return ((TextView) cal.findViewById(R.id.tv_datetitle_al)).getText().toString();
    }

    static String title(Calendar c) {
        // Calendar months count from 0, hence the +1. There is no padding, so March gives
        // "2025-3".
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1);
    }
}
