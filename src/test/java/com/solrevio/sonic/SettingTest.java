package com.solrevio.sonic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The settings menu (SettingActivity) and help (ConfigActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest {

    // ---- helpers: the user's steps ----

    /** Taps the bottom menu's Settings tab on the main screen. */
    static SettingActivity settings(SonicActivity main) {
        FetusTest.tab(main, R.id.menugroup_mn, 5);
        return Host.follow(main, SettingActivity.class);
    }

    /** Taps a row of the settings list. */
    static void row(SettingActivity settings, int position) {
        ListView lv = settings.findViewById(R.id.listview_st);
        lv.performItemClick(lv.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
