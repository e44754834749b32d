/*
 * Walks the main screen's view tree depth first, prints every shown non-empty text, then prints
 * the file path Host.picture returns.
 */
package com.solrevio.sonic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app in its host (Robolectric, laid out as a device), lets the splash
 * run out into the main screen, prints the main screen's texts and saves its picture as
 * target/screens/main.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        SonicActivity main = Host.start();
        System.out.println("== main screen ==");
        print(main.getWindow().getDecorView());
        System.out.println("picture: " + Host.picture(main, "main"));
    }

    private static void print(View view) {
        // isShown needs the view and all its ancestors to be visible, so texts in hidden branches
        // are skipped, though the walk still goes into them.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
