package com.solrevio.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.MenuButtonGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static String text(SonicActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static CustomDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (CustomDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startReachesTheMainScreenAndAsksToRegisterAFetus() {
        SonicActivity main = Host.start();

        assertNotNull(main.findViewById(R.id.menugroup_mn));
        assertEquals("Import", text(main, R.id.tv_import_name));
        CustomDialog register = latestDialog();
        assertTrue(register.isShowing());
        assertEquals(main.getString(R.string.dlg_registerfetus),
                ((TextView) register.findViewById(R.id.dialog_text)).getText().toString());

        register.findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FetusEditActivity.class.getName(), Host.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aFetusWithADueDateShowsItsNameAndPregnancyWeek() {
        Applications app = Applications.getInstance();
        long dueIn100Days = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(100) - TimeUnit.HOURS.toMillis(1);
        app.getDataManager().create(new FetusData("Hana", new Date(dueIn100Days)));
        app.setFetusPropIndex(0);

        SonicActivity main = Host.start();

        assertEquals("Hana", text(main, R.id.tv_baby_name));
        // 280 - 100 = 180 days of pregnancy: 25 weeks 5 days.
        assertEquals("25 weeks 5 days", text(main, R.id.tv_weekdays));
        assertEquals("100", text(main, R.id.tv_days));
        assertEquals("days left", text(main, R.id.tv_days_label));
    }

    @Test
    public void theMenuQuitAsksAndOkQuits() {
        Applications app = Applications.getInstance();
        app.getDataManager().create(new FetusData("Hana", new Date()));
        app.setFetusPropIndex(0);
        SonicActivity main = Host.start();

        ((MenuButtonGroup) main.findViewById(R.id.menugroup_mn)).getItemAt(0).performClick();
        CustomDialog quit = latestDialog();
        assertEquals(main.getString(R.string.cm_quit),
                ((TextView) quit.findViewById(R.id.dialog_text)).getText().toString());

        quit.findViewById(R.id.dialog_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!main.isFinishing());

        ((MenuButtonGroup) main.findViewById(R.id.menugroup_mn)).getItemAt(0).performClick();
        latestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
