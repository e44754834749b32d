package com.solrevio.sonic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.solrevio.widget.MenuButtonGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryTest {

    static DiaryActivity openDiary() {
        SonicActivity main = Host.start();
        ((MenuButtonGroup) main.findViewById(R.id.menugroup_mn)).getItemAt(4).performClick();
        return Host.follow(main, DiaryActivity.class);
    }

    @Test
    public void calendar() throws Exception {
        DiaryActivity diary = openDiary();
        GridView grid = diary.findViewById(R.id.grid_calendar_dr);
        assertEquals(42, grid.getAdapter().getCount());
        Host.picture(diary, "diary");
    }
}
