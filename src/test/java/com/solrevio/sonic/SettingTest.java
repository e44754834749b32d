/*
 * Checks the settings list and the help screen under native graphics. Tests reach the settings
 * through the main screen's bottom-menu tab and tap list rows through row. They then check the
 * intent that was started, follow into the next activity, or inspect a dialog. Screens followed
 * here are also backed out of, while the alarm and backup rows are judged only by their intent and
 * by settings finishing. Help tests expand and collapse groups with tapGroup and read the arrow
 * drawables to tell the state.
 */
package com.solrevio.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings menu (SettingActivity) and help (ConfigActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest {

    /** The six rows show their labels and icons; each opens its screen (the other developers' screens: their intents). */
    @Test
    public void rowsOpenTheirScreens() throws Exception {
        // Host.picture saves a picture of the list before any row is tapped.
        SettingActivity settings = settings(Host.start());
        Host.picture(settings, "setting");
        ListView lv = settings.findViewById(R.id.listview_st);
        int[] labels = {R.string.cf_category_info, R.string.cf_category_alarm, R.string.cf_category_data,
                R.string.cf_category_receive, R.string.cf_category_databackup, R.string.cf_category_help};
        int[] icons = {R.drawable.cf_ic_info2, R.drawable.cf_ic_alarm2, R.drawable.cf_ic_manage2,
                R.drawable.cf_ic_sono_photo, R.drawable.cf_ic_databackup, R.drawable.cf_ic_help_sm2};
        // A count of six children means every row is laid out, which getChildAt below relies on.
        assertEquals(6, lv.getChildCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(settings.getString(labels[i]), FetusTest.text(lv.getChildAt(i), R.id.category_hl_item_text));
            ImageView icon = lv.getChildAt(i).findViewById(R.id.category_hl_item_img);
            // getCreatedFromResId gives the drawable resource the icon came from, so icons are
            // compared by id instead of by pixels.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Fetus list, data management and help come back to the settings with the back key.
        Class<?>[] mine = {FetusActivity.class, DataManageActivity.class, ConfigActivity.class};
        // Row numbers pair with mine by index. Back restarts the settings screen, so settings is
        // replaced with the new instance after each round.
        int[] rows = {0, 2, 5};
        for (int i = 0; i < 3; i++) {
            row(settings, rows[i]);
            Activity screen = Host.follow(settings, (Class<? extends Activity>) mine[i]);
            screen.onBackPressed();
            settings = Host.follow(screen, SettingActivity.class);
        }
        // assertStarted also requires settings to be finishing, so a new settings screen is opened
        // from main before the next row is tapped.
        row(settings, 1);
        assertStarted(settings, AlarmManageActivity.class);
        settings = settings(Host.start());
        row(settings, 4);
        assertStarted(settings, DataBackupActivity.class);
    }

    /** The receive row opens the scanner screen only while GPS is on; otherwise it offers the location settings. */
    @Test
    public void receiveRowNeedsGps() {
        SettingActivity settings = settings(Host.start());
        LocationManager lm = (LocationManager) settings.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off on the shadow, the receive row shows the location alert instead of starting
        // the receive screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        row(settings, 3);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.gps_connection_alert), shadowOf(alert).getMessage().toString());
        // The positive button starts the system location settings; unlike the other rows, the
        // settings screen stays and does not finish.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        assertFalse(settings.isFinishing());

        // With GPS back on, the same row goes straight to the receive screen and finishes
        // settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        row(settings, 3);
        assertStarted(settings, DicomActivity.class);
    }

    /** Back goes to the main screen; the menu tabs go to their screens. */
    @Test
    public void menuAndBack() {
        SettingActivity settings = settings(Host.start());
        settings.onBackPressed();
        SonicActivity main = Host.follow(settings, SonicActivity.class);
        settings = settings(main);
        FetusTest.tab(settings, R.id.menugroup_mn, 2);
        assertStarted(settings, HistoryActivity.class);
    }

    /** Help: two groups, intro (version and text) and guide, that open and close with their arrows. */
    @Test
    public void helpGroupsExpandAndCollapse() throws Exception {
        SettingActivity settings = settings(Host.start());
        row(settings, 5);
        ConfigActivity help = Host.follow(settings, ConfigActivity.class);
        ExpandableListView elv = help.findViewById(R.id.expandview_config);
        // Both groups start collapsed, so only the two group rows exist, each with the expand
        // arrow.
        assertEquals(2, elv.getChildCount());
        assertGroup(elv.getChildAt(0), help.getString(R.string.hl_menu_intro), R.drawable.cf_icon_help, R.drawable.cm_list_expand2);
        assertGroup(elv.getChildAt(1), help.getString(R.string.hl_menu_guide), R.drawable.cf_icon_guide, R.drawable.cm_list_expand2);

        // Expanding group 0 puts its single child at flat position 1, which holds the version line
        // and the intro text.
        tapGroup(elv, 0);
        assertGroup(elv.getChildAt(0), help.getString(R.string.hl_menu_intro), R.drawable.cf_icon_help, R.drawable.cm_list_collapse2);
        assertEquals("Version : 1.00.05.0807\n\n" + help.getString(R.string.hl_introtext),
                FetusTest.text(elv.getChildAt(1), R.id.tv_help_cf));
        // Group 0 is collapsed before group 1 opens, so group 1's child lands at flat position 2,
        // as the next check confirms.
        tapGroup(elv, 0);
        tapGroup(elv, 1);
        assertEquals(2, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)));
        Host.picture(help, "help");
        assertGroup(elv.getChildAt(1), help.getString(R.string.hl_menu_guide), R.drawable.cf_icon_guide, R.drawable.cm_list_collapse2);
        assertEquals(help.getString(R.string.hl_guide), FetusTest.text(elv.getChildAt(2), R.id.tv_guide_cf));

        FetusTest.tab(help, R.id.menugroup_cf, 4);
        assertStarted(help, DiaryActivity.class);
    }

    static void tapGroup(ExpandableListView elv, int group) {
        // getFlatListPosition gives the row's place in the whole list. Subtracting the first
        // visible position turns it into the child index the click needs, and the group number is
        // passed as the id.
        int pos = elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        elv.performItemClick(elv.getChildAt(pos - elv.getFirstVisiblePosition()), pos, group);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertGroup(View row, String text, int icon, int arrow) {
        assertEquals(text, FetusTest.text(row, R.id.category_hl_item_text));
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.category_hl_item_img)).getDrawable()).getCreatedFromResId());
        assertEquals(arrow, shadowOf(((ImageView) row.findViewById(R.id.category_hl_item_action)).getDrawable()).getCreatedFromResId());
    }

    static void assertStarted(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive starts.
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    // ---- helpers: the user's steps ----

    /** Taps the bottom menu's Settings tab on the main screen. */
    static SettingActivity settings(SonicActivity main) {
        FetusTest.tab(main, R.id.menugroup_mn, 5);
        // follow gives the SettingActivity that the main screen started.
        return Host.follow(main, SettingActivity.class);
    }

    /** Taps a row of the settings list. */
    static void row(SettingActivity settings, int position) {
        ListView lv = settings.findViewById(R.id.listview_st);
        // The position is also used as the row id. Idling the main looper runs the row's handler,
        // so its effects can be seen when this returns.
        lv.performItemClick(lv.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
