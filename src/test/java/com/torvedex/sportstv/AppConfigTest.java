package com.torvedex.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvedex.sportstv.ui.FavouriteItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void favouritesFileKeepsEntriesAndAMissingFileGivesNone() throws Exception {
        String path = new File(folder.getRoot(), "fav.json").getPath();
        assertTrue(AppConfig.loadFavourites(path).isEmpty());

        Vector<FavouriteItem> list = new Vector<>();
        FavouriteItem item = new FavouriteItem("ch1", "Channel One", true, false);
        item.path = "Torrent-tv.ru#Football#ch1";
        list.add(item);
        AppConfig.saveFavourites(list, path);

        Vector<FavouriteItem> read = AppConfig.loadFavourites(path);
        assertEquals(1, read.size());
        assertEquals("ch1", read.get(0).name);
        assertEquals("Channel One", read.get(0).displayName);
        assertEquals("Torrent-tv.ru#Football#ch1", read.get(0).path);
        assertTrue(read.get(0).favourite);
    }

    @Test
    public void favouritesEntryMissingAKeyEndsTheReadButKeepsEarlierOnes() throws Exception {
        File file = folder.newFile("fav.json");
        Files.write(file.toPath(), ("[{\"name\":\"a\",\"nameDisplay\":\"A\",\"path\":\"p#a\"},"
                + "{\"name\":\"b\",\"path\":\"p#b\"},"
                + "{\"name\":\"c\",\"nameDisplay\":\"C\",\"path\":\"p#c\"}]").getBytes());
        Vector<FavouriteItem> read = AppConfig.loadFavourites(file.getPath());
        assertEquals(1, read.size());
        assertEquals("p#a", read.get(0).path);
    }
}
