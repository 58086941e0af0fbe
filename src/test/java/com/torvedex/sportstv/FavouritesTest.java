/*
 * Drives favourites through the UI of a launched app. Tapping a row's heart button adds or removes
 * a favourite, switches its icon between heart and heart_un, writes fav.json in the files folder
 * and updates the Favorites tab. The first test also relaunches on a new folder to see the
 * favourite kept. It then removes the favourite from the Favorites tab and checks that the Streams
 * row follows.
 */
package com.torvedex.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FavouritesTest extends WithRunningApp {
    /**
     * Builds a new row view for the position, so the icon shows the adapter's current state and
     * not that of an older view.
     */
    static ImageButton heart(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.atomPay_removePay);
    }

    /**
     * Gives the resource id the drawable was created from, for comparison with R.mipmap ids.
     */
    static int icon(ImageButton heart) {
        return shadowOf(heart.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void heartAddsAFavouriteThatOpensItsStreamAndStaysAcrossARestart() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        // Writing 0 as the install timestamp gets past the play gate, as openPlayer in
        // PlayerActivityTest does, so clicking the favourite later starts its stream.
        MainActivity.writeInstallTimestamp(0);
        ListView streams = app.openGroup(0);
        ImageButton heart = heart(streams, 1);
        assertEquals(R.mipmap.heart_un, icon(heart));
        heart.performClick();
        assertEquals(R.mipmap.heart, icon(heart));
        String saved = new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "fav.json").toPath()));
        // The favourite is stored under its category#group#name path, the form getChannelInfo2
        // looks up.
        assertTrue(saved, saved.contains("\"path\":\"Torrent-tv.ru#Football#Sport Two\""));

        ListView favourites = app.tab(2);
        assertEquals("01: Sport Two", RunningApp.rowText(favourites, 0));
        RunningApp.click(favourites, 0);
        assertEquals(Uri.parse("acestream://1b2c3d4e5f60718293a4b5c6d7e8f90123456789"),
                shadowOf(app.activity).getNextStartedActivity().getData());

        app.stop();
        // The relaunch uses a new folder, yet the Favorites count and the Streams heart still show
        // the favourite.
        app = new RunningApp(folder.newFolder()).serve().launch();
        favourites = app.tab(2);
        assertEquals(1, favourites.getAdapter().getCount());
        ListView streams2 = app.openGroup(0);
        assertEquals(R.mipmap.heart, icon(heart(streams2, 1)));

        // Removing it through the Favorites tab's heart must also reset the heart on the matching
        // Streams row.
        heart(app.tab(2), 0).performClick();
        assertEquals(0, app.tab(2).getAdapter().getCount());
        assertEquals(R.mipmap.heart_un, icon(heart(streams2, 1)));
    }

    @Test
    public void secondTapOnAChannelsHeartRemovesIt() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        ListView streams = app.tab(1);
        // The group row view is built before the click and passed back as convertView after it, so
        // a reused group row must show the channel's heart, visible.
        View groupRow = streams.getAdapter().getView(0, null, streams);
        RunningApp.click(streams, 0);
        ImageButton heart = streams.getAdapter().getView(0, groupRow, streams).findViewById(R.id.atomPay_removePay);
        assertEquals(View.VISIBLE, heart.getVisibility());
        heart.performClick();
        assertEquals(1, app.tab(2).getAdapter().getCount());
        // A second tap on the same button removes the favourite, both from the tab and from a
        // newly built row.
        heart.performClick();
        assertEquals(R.mipmap.heart_un, icon(heart));
        assertEquals(0, app.tab(2).getAdapter().getCount());
        assertEquals(R.mipmap.heart_un, icon(heart(streams, 0)));
    }
}
