/*
 * Drives the main screen from a cold launch: Host.start runs the splash and opens SonicActivity,
 * and each test first stores what the screen should read, through the Applications singleton or
 * AlbumSteps. The tests then check the texts shown, the dialogs posted and the activities started.
 * Dialogs are read only after the main looper is idled, because the screen posts them rather than
 * showing them at once. The last test builds the splash by hand so it can be interrupted while
 * loading.
 */
package com.solrevio.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.solrevio.data.FetusData;
import com.solrevio.widget.CustomDialog;
import com.solrevio.widget.FlingGallery;
import com.solrevio.widget.MenuButtonGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * Throws ClassCastException if the id does not name a TextView.
     */
    private static String text(SonicActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The switcher's texts (Robolectric's ViewAnimator tracks the shown child apart from the real one). */
    private static String shown(TextSwitcher switcher) {
        // Both children are joined, each followed by "|", so a caption can be found whichever
        // child holds it. For texts "X (1/2)" and "" the result is "X (1/2)||", which contains "
        // (1/2)|".
        return ((TextView) switcher.getChildAt(0)).getText() + "|" + ((TextView) switcher.getChildAt(1)).getText() + "|";
    }

    private static CustomDialog latestDialog() {
        // Idling first lets a dialog posted to the main thread show before it is read; the cast
        // fails if the latest dialog is not a CustomDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (CustomDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startReachesTheMainScreenAndAsksToRegisterAFetus() {
        // No fetus is stored, so the launch ends on the main screen with the register prompt
        // showing.
        SonicActivity main = Host.start();

        assertNotNull(main.findViewById(R.id.menugroup_mn));
        assertEquals("Import", text(main, R.id.tv_import_name));
        CustomDialog register = latestDialog();
        assertTrue(register.isShowing());
        assertEquals(main.getString(R.string.dlg_registerfetus),
                ((TextView) register.findViewById(R.id.dialog_text)).getText().toString());

        // OK on the prompt starts the fetus editor; idling lets the click's posted work run before
        // the started intent is read.
        register.findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FetusEditActivity.class.getName(), Host.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aFetusWithADueDateShowsItsNameAndPregnancyWeek() {
        Applications app = Applications.getInstance();
        // The due date lies 99 days 23 hours ahead, and the screen is expected to show it as 100
        // days left.
        long dueIn100Days = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(100) - TimeUnit.HOURS.toMillis(1);
        app.getDataManager().create(new FetusData("Hana", new Date(dueIn100Days)));
        // Index 0 makes the fetus just created the current one before launch.
        app.setFetusPropIndex(0);

        SonicActivity main = Host.start();

        assertEquals("Hana", text(main, R.id.tv_baby_name));
        // 280 - 100 = 180 days of pregnancy: 25 weeks 5 days.
        assertEquals("25 weeks 5 days", text(main, R.id.tv_weekdays));
        assertEquals("100", text(main, R.id.tv_days));
        assertEquals("days left", text(main, R.id.tv_days_label));
    }

    @Test
    public void theAlbumStripShowsOnePhotoAtATimeWithItsDate() {
        // The album steps need the device paths before start, and start lays out again, which
        // relinks to the same directories.
        Host.layOut();
        AlbumSteps.fetus();
        // Two photos a day apart, so the strip holds two items and the caption counts out of 2.
        AlbumSteps.photo(Color.RED, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        AlbumSteps.photo(Color.BLUE, System.currentTimeMillis());
        SonicActivity main = Host.start();

        FlingGallery strip = (FlingGallery) main.findViewById(R.id.gallery_mn);
        TextSwitcher date = (TextSwitcher) main.findViewById(R.id.switcher_mn);
        assertEquals(2, strip.getCount());
        assertEquals(0, strip.getSelectedItemPosition());
        assertTrue(shown(date).contains(" (1/2)|"));

        // A negative x velocity of 2000 flings toward the next item.
        strip.onFling(null, null, -2000, 0);
        // The gallery scrolls frame by frame: let the clock run while it does.
        for (int frame = 0; frame < 400 && !shown(date).contains(" (2/2)|"); frame++) {
            ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(5));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, strip.getSelectedItemPosition());
        assertTrue(shown(date).contains(" (2/2)|"));
    }

    @Test
    public void theMenuQuitAsksAndOkQuits() {
        Applications app = Applications.getInstance();
        app.getDataManager().create(new FetusData("Hana", new Date()));
        app.setFetusPropIndex(0);
        SonicActivity main = Host.start();

        ((MenuButtonGroup) main.findViewById(R.id.menugroup_mn)).getItemAt(0).performClick();
        // The first menu item opens the quit confirmation.
        CustomDialog quit = latestDialog();
        assertEquals(main.getString(R.string.cm_quit),
                ((TextView) quit.findViewById(R.id.dialog_text)).getText().toString());

        // Cancel closes the confirmation and leaves the main screen running.
        quit.findViewById(R.id.dialog_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!main.isFinishing());

        ((MenuButtonGroup) main.findViewById(R.id.menugroup_mn)).getItemAt(0).performClick();
        // A second confirmation, answered with OK, finishes the main screen.
        latestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSplashStoppedOrTurnedWhileLoadingOpensTheMainScreenOnce() {
        // The splash is built here instead of through Host.start so it can be stopped or recreated
        // partway through loading.
        Host.layOut();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // At 500 ms the splash is still short of the two seconds Host.start gives it, so it is
        // interrupted mid-load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        splash.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Each nextStarted call takes one intent, so a null on the second call shows that stopping
        // and restarting did not start a second main screen.
        assertEquals(SonicActivity.class.getName(), Host.nextStarted(splash.get()).getComponent().getClassName());
        assertNull("one main screen", Host.nextStarted(splash.get()));

        splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // recreate destroys this splash and builds a new instance, and splash.get() returns that
        // new one from here on.
        splash.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The recreated splash must still finish and start exactly one main screen.
        assertTrue("the turned splash moves on", splash.get().isFinishing());
        assertEquals(SonicActivity.class.getName(), Host.nextStarted(splash.get()).getComponent().getClassName());
        assertNull("one main screen", Host.nextStarted(splash.get()));
    }
}
