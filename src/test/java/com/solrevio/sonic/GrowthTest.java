/*
 * Checks the growth chart screen by seeding the database directly and then opening the screen as a
 * user would. fetus registers one baby with a chosen due date, and scan stores dated measurements
 * through the app's own storing method, so each test controls the due date and how many days
 * before today each record sits. openGrowth then starts the app and taps the growth tab. The tests
 * read the PlotView's points, its Y maximum and private fields through reflection, or open the log
 * dialog through the options menu. Dialogs are waited for by advancing the main looper 100 ms, and
 * the class-wide PlatformDialogs shadows apply to every test.
 */
package com.solrevio.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.dicom.service.Measure.MeasureFetus;
import com.solrevio.plot.Data;
import com.solrevio.plot.PlotView;
import com.solrevio.widget.MenuButtonGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The growth chart (bottom menu's growth tab) and its log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.PlatformDialogs.class)
public class GrowthTest {

    /**
     * One day in milliseconds, 86,400,000, declared long so that products such as 28 * DAY use
     * long arithmetic; in int, 28 days (2,419,200,000 ms) would already overflow.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Each toggle switches the same PlotView to one measurement, with its own unit and Y maximum.
     */
    @Test
    public void chartPlotsHcThenFlAndEfwByTheirToggles() throws Exception {
        Applications app = fetus(new Date(System.currentTimeMillis() + 60 * DAY));
        // Four weeks ago: HC 205 mm, FL 3.5 cm and EFW 1200 g; today: HC 24.0 cm and FL 41 mm,
        // with no weight.
        scan(app, "1", 28, "205", "mm", "3.5", "cm", "1200", "g");
        scan(app, "1", 0, "24.0", "cm", "41", "mm", null, null);
        GrowthActivity growth = openGrowth();
        Host.picture(growth, "growth");

        PlotView plot = (PlotView) growth.findViewById(R.id.graph_hs);
        // HC is plotted in cm, so 205 mm becomes 20.5; every series read in these tests begins
        // with a 0.0 point.
        assertEquals(Arrays.asList("0.0", "20.5", "24.0"), values(plot));
        assertEquals(60.0, plot.Y_MAXIMUM, 0);
        assertEquals(View.GONE, growth.findViewById(R.id.ll_twins_remarks).getVisibility());
        // The plot's private today marker must equal the ratio getDateProgressRatio gives for the
        // stored due date.
        assertEquals(GrowthActivity.getDateProgressRatio(app.getFetusDataList().get(0).estimateDate),
                (Float) field(plot, "mToday"), 0);

        growth.findViewById(R.id.menu_gr_fl).performClick();
        // FL in cm: 41 mm becomes 4.1, with a Y maximum of 9.
        assertEquals(Arrays.asList("0.0", "3.5", "4.1"), values(plot));
        assertEquals(9.0, plot.Y_MAXIMUM, 0);

        growth.findViewById(R.id.menu_gr_efw).performClick();
        // Only the older scan had a weight, so EFW has one point, 1200 g shown as 1.2 kg.
        assertEquals(Arrays.asList("0.0", "1.2"), values(plot));
        assertEquals(5.0, plot.Y_MAXIMUM, 0);
    }

    /**
     * The options menu's log item lists the stored records in a dialog, and each row's button
     * deletes one after a confirmation.
     */
    @Test
    public void logMenuShowsTheRecordsAndItsXDeletesOne() throws Exception {
        Applications app = fetus(new Date(System.currentTimeMillis() + 60 * DAY));
        scan(app, "1", 14, "20.0", "cm", null, null, null, null);
        scan(app, "1", 0, "24.456", "cm", null, null, null, null);
        GrowthActivity growth = openGrowth();

        // the options menu (menu key) and its log item, as the window performs them
        assertTrue(growth.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, GrowthActivity.MENU_LOG, 0));
        Dialog log = latestDialog();
        ListView list = find(log.getWindow().getDecorView(), ListView.class);
        // Two HC records give two rows; row 1 is today's.
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("HC", text(row, R.id.item_type));
        // 24.456 is shown rounded to two decimals.
        assertEquals("24.46", text(row, R.id.item_value));
        assertEquals("cm", text(row, R.id.item_unit));
        assertEquals(new java.text.SimpleDateFormat("yyyy. MM. dd").format(new Date()), text(row, R.id.item_date));

        row.findViewById(R.id.item_btn).performClick();
        Dialog confirm = latestDialog();
        assertEquals(getString(R.string.gr_delete_confirm), text(confirm.getWindow().getDecorView(), R.id.dialog_text));
        confirm.findViewById(R.id.dialog_btn_ok).performClick();
        idle();

        // Only the older HC record is left in the table, and the log dialog is shown again with
        // that single row.
        assertEquals(1, app.getDataManager().querySr(app.getCurFetusUid(), "1", "HC").getCount());
        log = latestDialog();
        list = find(log.getWindow().getDecorView(), ListView.class);
        assertEquals(1, list.getChildCount());
        assertEquals("20.0", text(list.getChildAt(0), R.id.item_value));
        // Dismissing the log leaves the chart drawn from the remaining record.
        log.dismiss();
        idle();
        assertEquals(Arrays.asList("0.0", "20.0"), values((PlotView) growth.findViewById(R.id.graph_hs)));
    }

    /**
     * With no fetus, the screen asks to register one; with a fetus that has no due date, it
     * reports the date error. Either OK starts the edit screen.
     */
    @Test
    public void noFetusAsksToRegisterOneAndNoDueDateOpensItsEditScreen() {
        GrowthActivity growth = openGrowth();
        Dialog dialog = latestDialog();
        assertEquals(getString(R.string.dlg_registerfetus), text(dialog.getWindow().getDecorView(), R.id.dialog_text));
        dialog.findViewById(R.id.dialog_btn_ok).performClick();
        idle();
        // -1 is the index for a new baby; the -2 default in assertFetusEditStarted tells a missing
        // extra apart from it.
        assertFetusEditStarted(growth, -1);

        // a fetus row without a due date, as an old database holds it
        ContentValues row = new ContentValues();
        // Only the uid and name columns are filled, so the row has no due date.
        row.put(DataManager.C_FT_UID, "k2");
        row.put(DataManager.C_FT_NAME, "Noa");
        Applications.getInstance().getDataManager().insertTable(row, DataManager.FETUS_TABLE);
        Applications.getInstance().setFetusPropIndex(0);
        growth = openGrowth();
        dialog = latestDialog();
        assertEquals(getString(R.string.gr_error_date), text(dialog.getWindow().getDecorView(), R.id.dialog_text));
        dialog.findViewById(R.id.dialog_btn_ok).performClick();
        idle();
        // The error's OK opens the edit screen for the existing baby at index 0.
        assertFetusEditStarted(growth, 0);
    }

    /**
     * Each value is converted to its item's base unit before plotting, and a record with a unit
     * that does not fit its item is dropped.
     */
    @Test
    public void valuesAreConvertedToTheItemsBaseUnitAndUnknownUnitsAreLeftOut() {
        Applications app = fetus(new Date(System.currentTimeMillis() + 60 * DAY));
        scan(app, "1", 21, "150", "mm", null, null, "3", "lb");
        scan(app, "1", 14, "19", "g", null, null, "2500", "g");
        scan(app, "1", 7, "21", "CM", null, null, "2.8", "kg");
        GrowthActivity growth = openGrowth();
        PlotView plot = (PlotView) growth.findViewById(R.id.graph_hs);
        // 150 mm becomes 15.0 cm and CM is read as cm, while 19 g is no length, so that HC record
        // is dropped.
        assertEquals(Arrays.asList("0.0", "15.0", "21.0"), values(plot));
        growth.findViewById(R.id.menu_gr_efw).performClick();
        // 3 lb is 3 × 0.45359237 = 1.36077711 kg, held at float precision; 2500 g is 2.5 kg;
        // points run oldest first.
        assertEquals(Arrays.asList("0.0", "1.3607771", "2.5", "2.8"), values(plot));
    }

    /**
     * The today line sits where the due date places it on a 44-week axis, and each record sits its
     * age in weeks to the left of that line.
     */
    @Test
    public void recordsSitWeeksBeforeTheTodayLineWhichTheDueDatePlaces() throws Exception {
        // due 4 weeks ago (less 3 hours): today is week 44, the right edge
        Applications app = fetus(new Date(System.currentTimeMillis() - 28 * DAY + 3 * 3600_000));
        scan(app, "1", 14, "30", "cm", null, null, null, null);
        scan(app, "1", 0, "33", "cm", null, null, null, null);
        GrowthActivity growth = openGrowth();
        PlotView plot = (PlotView) growth.findViewById(R.id.graph_hs);
        // A due date four weeks past puts today at week 44, the ratio 1.0, the right edge.
        assertEquals(1.0f, (Float) field(plot, "mToday"), 0);
        List<Data> points = plot.getData();
        // The record from 14 days ago sits at 44 - 14 / 7 = 42 weeks, today's at 44.
        assertEquals(42.0f, (Float) field(points.get(1), "x"), 1e-4);
        assertEquals(44.0f, (Float) field(points.get(2), "x"), 1e-4);

        // due later today: week 40
        assertEquals(280 / 308f, GrowthActivity.getDateProgressRatio(new Date(System.currentTimeMillis() + 3 * 3600_000)), 0);
        // A null due date gives 0.
        assertEquals(0f, GrowthActivity.getDateProgressRatio(null), 0);
    }

    /**
     * Records for twin indices 1 and 2 show the A and B legend rows while C stays hidden; each
     * twin gets its own series.
     */
    @Test
    public void twinsGetOneSeriesEachAndTheirLegendRows() {
        Applications app = fetus(new Date(System.currentTimeMillis() + 60 * DAY));
        scan(app, "1", 7, "20", "cm", null, null, null, null);
        scan(app, "2", 7, "19", "cm", null, null, null, null);
        scan(app, "2", 0, "22", "cm", null, null, null, null);
        GrowthActivity growth = openGrowth();
        assertEquals(View.VISIBLE, growth.findViewById(R.id.ll_twins_remarks_A).getVisibility());
        assertEquals(View.VISIBLE, growth.findViewById(R.id.ll_twins_remarks_B).getVisibility());
        assertEquals(View.GONE, growth.findViewById(R.id.ll_twins_remarks_C).getVisibility());
        assertEquals("Fetus B", ((TextView) growth.findViewById(R.id.gr_twins_name_B)).getText().toString());
        // the last series drawn is the second twin's
        assertEquals(Arrays.asList("0.0", "19.0", "22.0"), values((PlotView) growth.findViewById(R.id.graph_hs)));
    }

    /** Lays the host out and registers a fetus as the fetus screen does. */
    static Applications fetus(Date edd) {
        // The host is laid out first so the screens opened later have sizes; index 0 then selects
        // the new baby, uid k1, as current.
        Host.layOut();
        Applications app = Applications.getInstance();
        app.getDataManager().create(new FetusData("k1", "Mia", edd));
        app.setFetusPropIndex(0);
        return app;
    }

    /** Stores one scan's measurements of twin idx, days ago, as the scanner receiver does. */
    static void scan(Applications app, String idx, int daysAgo, String hc, String hcUnit,
            String fl, String flUnit, String efw, String efwUnit) {
        // Only the measurements given as non-null are set, so a scan can carry any subset of HC,
        // FL and EFW with its own unit each.
        MeasureFetus mf = new MeasureFetus(idx);
        if (hc != null) mf.headCircumference = MeasureFetus.Value.newInstance(hc, hcUnit);
        if (fl != null) mf.femurLength = MeasureFetus.Value.newInstance(fl, flUnit);
        if (efw != null) mf.weight = MeasureFetus.Value.newInstance(efw, efwUnit);
        // The record date is daysAgo whole days before now, at the current time of day.
        app.storeMeasureFetus(new ArrayList<>(Arrays.asList(mf)), new Date(System.currentTimeMillis() - daysAgo * DAY));
    }

    /** Starts the app and taps the bottom menu's growth tab. */
    static GrowthActivity openGrowth() {
        // Item 3 of the main screen's bottom menu is the growth tab.
        SonicActivity main = Host.start();
        ((MenuButtonGroup) main.findViewById(R.id.menugroup_mn)).getItemAt(3).performClick();
        return Host.follow(main, GrowthActivity.class);
    }

    /**
     * Checks that the next started screen is the fetus edit screen and carries the given
     * fetus-index extra.
     */
    static void assertFetusEditStarted(GrowthActivity growth, int index) {
        Intent next = Host.nextStarted(growth);
        assertEquals(FetusEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(index, next.getIntExtra("fetus-index", -2));
    }

    /**
     * Collects each plotted point's value text in plot order, including the leading 0.0.
     */
    static List<String> values(PlotView plot) {
        List<String> values = new ArrayList<>();
        for (Data d : plot.getData()) values.add(d.getValue());
        return values;
    }

    /**
     * getDeclaredField searches only the object's own runtime class, so the named field must be
     * declared there, not in a superclass.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Advances the looper 100 ms before taking the latest dialog, so a dialog shown by posted work
     * is there, and fails if it is not showing.
     */
    static Dialog latestDialog() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String getString(int id) {
        return Applications.getInstance().getString(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first view of the given type, the root included; returns null
     * when none is found.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A stored record whose date does not parse is listed in the log with its date as stored, and left off the plot. */
    @Test
    public void logListsARecordWhoseDateDoesNotParse() {
        // A record stored with a date that does not parse is still listed in the log, with its
        // date text as stored, but it is left off the plot.
        Applications app = fetus(new Date(System.currentTimeMillis() + 60 * DAY));
        scan(app, "1", 0, "24", "cm", null, null, null, null);
        ContentValues row = new ContentValues();
        row.put(DataManager.C_SR_FETUSID, app.getCurFetusUid());
        row.put(DataManager.C_SR_FETUSIDX, "1");
        row.put(DataManager.C_SR_CREATEDATE, "2026-03-01");
        row.put(DataManager.C_SR_ITEM, "HC");
        row.put(DataManager.C_SR_VALUE, "20");
        row.put(DataManager.C_SR_UNIT, "cm");
        app.getDataManager().insertTable(row, DataManager.SR_TABLE);
        GrowthActivity growth = openGrowth();
        assertEquals(Arrays.asList("0.0", "24.0"), values((PlotView) growth.findViewById(R.id.graph_hs)));

        // The unparsable record comes first in the log, its value shown as 20.0.
        assertTrue(growth.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, GrowthActivity.MENU_LOG, 0));
        ListView list = find(latestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(2, list.getChildCount());
        assertEquals("2026-03-01", text(list.getChildAt(0), R.id.item_date));
        assertEquals("20.0", text(list.getChildAt(0), R.id.item_value));
    }

    @Test
    public void chartDrawsTheSameWhenThePlatformAllowsOnlyIntersectingClips() throws Exception {
        // The chart is drawn once normally and once with the Canvas compatibility version at 28,
        // where the platform rejects clip operations other than intersect and difference; the two
        // bitmaps must match pixel for pixel.
        Applications app = fetus(new Date(System.currentTimeMillis() + 60 * DAY));
        scan(app, "1", 28, "205", "mm", null, null, null, null);
        scan(app, "1", 0, "24.0", "cm", null, null, null, null);
        View plot = openGrowth().findViewById(R.id.graph_hs);
        android.graphics.Bitmap before = android.graphics.Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        plot.draw(new android.graphics.Canvas(before));
        // as the platform sets it for an app that targets API 28 or later
        int version = org.robolectric.util.ReflectionHelpers.getStaticField(android.graphics.Canvas.class, "sCompatibilityVersion");
        org.robolectric.util.ReflectionHelpers.setStaticField(android.graphics.Canvas.class, "sCompatibilityVersion", 28);
        try {
            android.graphics.Bitmap after = android.graphics.Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            plot.draw(new android.graphics.Canvas(after));
            assertTrue(after.sameAs(before));
        } finally {
            // The static version is restored even if drawing fails, so later tests draw with the
            // original value.
            org.robolectric.util.ReflectionHelpers.setStaticField(android.graphics.Canvas.class, "sCompatibilityVersion", version);
        }
    }
}
