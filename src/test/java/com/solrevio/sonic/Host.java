/*
 * Prepares the test host so the app's fixed device paths lead to this test's own directories, then
 * drives the app from launch through its activity hand-offs the way the system would. layOut must
 * run before the app touches storage. It relinks the fixed paths, marks storage mounted with a
 * phone's free space, empties FileProvider's static cache of roots, and sets spinner selection and
 * AsyncTask execution. start, follow and nextStarted chain activities by reading the intents each
 * one started, skipping permission requests; grantAsked answers those requests as granted. picture
 * renders a window to a PNG, and PlatformDialogs makes managed dialogs run through Activity's own
 * code.
 */
package com.solrevio.sonic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

/**
 * Lays this host out as the device the code expects (the code uses literal device paths):
 * /data/data/com.solrevio.sonic is the app's data dir, /sdcard its external storage
 * (through the fixed link /sdcard -> /data/sdcard, so that a private /data mount keeps
 * parallel runs apart), mounted, and the storage reports a phone's free space.
 */
public final class Host {

    /** Free space a phone reports: 8 GiB in 4 KiB blocks. */
    static final int FREE_BLOCKS = 2 * 1024 * 1024;

    private Host() {
    }

    /**
     * Safe to call more than once, as tests do before start: link deletes any existing link first,
     * so each call points the paths at the current test's directories.
     */
    public static void layOut() {
        Application app = RuntimeEnvironment.getApplication();
        File external = Environment.getExternalStorageDirectory();
        // The external dir must exist before anything writes beneath /sdcard through the links;
        // mkdirs returns false, without failing, when the dir is already there.
        external.mkdirs();
        try {
            // createDirectories does nothing when /data/data already exists, so repeated calls are
            // harmless.
            Files.createDirectories(Paths.get("/data/data"));
            // The app's data dir can differ from test to test, so this link is rebuilt on every
            // call.
            link(Paths.get("/data/data/com.solrevio.sonic"), app.getDataDir().toPath());
            link(Paths.get("/data/sdcard"), external.toPath());
            Path sdcard = Paths.get("/sdcard");
            // /sdcard always aims at /data/sdcard, so it is replaced only when it is missing or
            // aimed elsewhere; the per-test part is the /data/sdcard link above.
            if (!Files.isSymbolicLink(sdcard) || !Files.readSymbolicLink(sdcard).equals(Paths.get("/data/sdcard"))) {
                link(sdcard, Paths.get("/data/sdcard"));
            }
        } catch (IOException e) {
            // Any link that cannot be made fails the test at once, before storage state is
            // registered.
            throw new IllegalStateException("cannot lay out the device paths", e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The three counts are total, free and available blocks, all equal, so 2,097,152 blocks of
        // 4096 bytes read as 8 GiB both in size and in free space. The same figures are registered
        // for the data dir and the external dir.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        ShadowStatFs.registerStats(external, FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        // FileProvider keeps each authority's roots in a static cache, which would still hold an
        // earlier test's external dir.
        try {
            // The cache field is private and static, so it is read by reflection and get(null)
            // needs no instance; if the field is not found, the test fails through the
            // IllegalStateException below.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Spinners and galleries notify a selection from their own layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // AsyncTasks run their background part at once, their results on the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Lays the host out, launches the manifest's LAUNCHER activity and lets the splash run out. */
    public static SonicActivity start() {
        // layOut runs first so the splash already sees the device paths and free space.
        layOut();
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's LAUNCHER entry, so the activity launched is
        // whatever the manifest names, here expected to be the splash.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Two seconds of main-looper time let the splash's delayed hand-off run; a splash that
        // waits longer leaves no intent, and follow then throws.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return follow(splash, SonicActivity.class);
    }

    /** Opens the activity that {@code from} started last, as the system would, and returns it. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // A null intent, or one for another class, fails with the intent in the message;
        // getComponent is only reached once next is known not to be null.
        Intent next = nextStarted(from);
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        // setup takes the activity through create, start, post-create, resume and visible before
        // any of its permission requests are answered.
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        grantAsked(activity);
        // Idling runs the work that the grant callbacks posted, so the caller gets an activity
        // that has settled.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next intent that {@code from} started, or null; permission requests are grantAsked's. */
    public static Intent nextStarted(Activity from) {
        // Each call takes one intent off the queue; intents with the permission-request action are
        // dropped until a real intent or null comes up.
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    /** Saves a picture of the activity's window as target/screens/NAME.png (needs NATIVE graphics). */
    public static File picture(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Size is taken from the laid-out decor view; a window that was never laid out has zero
        // width or height, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the PNG lands in the build's target
        // folder.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void link(Path link, Path target) throws IOException {
        // deleteIfExists removes a symlink itself, not its target; on a non-empty directory it
        // throws, and layOut turns that into an IllegalStateException.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, target);
    }

    /** Answers each runtime permission request of the activity as a user who allows it. */
    public static void grantAsked(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        ShadowActivity.PermissionsRequest request;
        // getLastRequestedPermission keeps returning the same request until a new one is made, so
        // the loop ends when it sees the request it just answered; a request raised from the
        // result callback is answered on the next round.
        while ((request = shadow.getLastRequestedPermission()) != null && request != answered) {
            answered = request;
            // Granting on the application first makes the activity's own permission check report
            // granted when it checks again in its callback.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            // One GRANTED entry per permission, in request order; for two permissions the array is
            // {0, 0}, since PERMISSION_GRANTED is 0.
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // The system's permission screen answers through the activity's result dispatch.
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            // The requestPermissions who-prefix routes this result to onRequestPermissionsResult
            // with the request's code, not to onActivityResult.
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                    Activity.RESULT_OK, answer);
            // Idling lets the callback's posted work run, and that work may raise the next request
            // the loop picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Managed dialogs as the platform runs them: onCreateDialog, the dialog's own onCreate, then
     * onPrepareDialog on every show (Robolectric's stand-in prepares before the dialog's onCreate).
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // directlyOn runs Activity's own showDialog on the real activity and bypasses
            // ShadowActivity's version, so dialogs follow the platform order given above.
            return Shadow.directlyOn(realActivity, Activity.class, "showDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
        }

        @Implementation
        protected void removeDialog(int id) {
            // Through the platform's removeDialog the managed dialog is dropped, so the next
            // showDialog with the same id calls onCreateDialog again.
            Shadow.directlyOn(realActivity, Activity.class, "removeDialog", ClassParameter.from(int.class, id));
        }
    }
}
