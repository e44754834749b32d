package com.solrevio.sonic;

import static com.solrevio.sonic.AlbumSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {

    @Test
    public void pickedPictureLandsInTheTableAndTheGrid() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SonicActivity main = Host.start();
        fetus();
        HistoryActivity album = album(main);

        click(album, R.id.menu_hs_pic);
        Intent pick = shadowOf(album).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = jpeg("/sdcard/DCIM/first.jpg", Color.RED);
        answer(album, Uri.fromFile(file));

        assertEquals(1, ids().size());
        GridView grid = album.findViewById(R.id.list_album);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(texts(album.getWindow().getDecorView()).contains("Album(1)"));
        Host.picture(album, "album");
    }
}
