/*
 * Checks AppConfig's favourites file and its channel-list reader against files written into the
 * test's temporary folder. Favourites go through a save-then-load round trip and through a
 * hand-written JSON array. The channel list is encrypted with the data model's KEY and VECTOR
 * strings and read back by loadChannels. Its static settings are then compared across three
 * successive lists, so each load is seen against what the previous one left behind.
 */
package com.torvedex.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvedex.sportstv.ui.FavouriteItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

public class AppConfigTest extends WithRunningApp {
    @Test
    public void favouritesFileKeepsEntriesAndAMissingFileGivesNone() throws Exception {
        // Nothing exists at this path yet, so the first load must give an empty vector rather than
        // fail.
        String path = new File(folder.getRoot(), "fav.json").getPath();
        assertTrue(AppConfig.loadFavourites(path).isEmpty());

        Vector<FavouriteItem> list = new Vector<>();
        FavouriteItem item = new FavouriteItem("ch1", "Channel One", true, false);
        // path is not a constructor argument, so it is set on its own and checked again after the
        // read.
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
        // The second entry has no nameDisplay. The read stops there, so the complete third entry
        // is dropped as well and only "a" survives.
        Files.write(file.toPath(), ("[{\"name\":\"a\",\"nameDisplay\":\"A\",\"path\":\"p#a\"},"
                + "{\"name\":\"b\",\"path\":\"p#b\"},"
                + "{\"name\":\"c\",\"nameDisplay\":\"C\",\"path\":\"p#c\"}]").getBytes());
        Vector<FavouriteItem> read = AppConfig.loadFavourites(file.getPath());
        assertEquals(1, read.size());
        assertEquals("p#a", read.get(0).path);
    }

    private String writeList(String json) throws Exception {
        // A fresh model is installed as the app's dataModel before encrypting, so loadChannels
        // decrypts with the same KEY and VECTOR this used.
        DataModelWrapper model = new DataModelWrapper();
        AppContext.getInstance().dataModel = model;
        File file = new File(folder.getRoot(), "list.json");
        Files.write(file.toPath(), AppConfig.encrypt(model.getStrConfig("KEY"), model.getStrConfig("VECTOR"), json));
        return file.getPath();
    }

    @Test
    public void loadChannelsKeepsEarlierValuesFlagsNeedTrueAndBadNumbersKeepTheOld() throws Exception {
        // AppConfig keeps these values in static fields. They are reset so the later "keeps the
        // old value" checks start from numbers this test set.
        RunningApp.resetStatics();
        String full = "{\"interval_ads\":\"4\",\"schedule_all\":\"a.json\",\"help_doc\":\"h.txt\",\"version_code\":\"12\","
                + "\"allow_play\":\"TRUE\",\"change_ads\":\"yes\",\"list\":[{\"source\":\"g/x.m3u\",\"postfix\":\"X\",\"type\":\"m3u\"}]}";
        assertEquals(1, AppConfig.loadChannels(writeList(full)).size());
        assertTrue(AppConfig.allowPlay);
        // change_ads "yes" is not a true string, so it stays false. allow_play "TRUE" counts, so
        // the match ignores case.
        assertFalse(AppConfig.changeAds);
        assertEquals(12, AppConfig.versionCode);
        assertEquals(4, AppConfig.adsInterval);

        // "twelve" and "" are not numbers, so versionCode and adsInterval keep 12 and 4.
        // allow_play "on" is not true and turns the flag off.
        String badNumbers = full.replace("\"12\"", "\"twelve\"").replace("\"4\"", "\"\"").replace("TRUE", "on");
        AppConfig.loadChannels(writeList(badNumbers));
        assertEquals(12, AppConfig.versionCode);
        assertEquals(4, AppConfig.adsInterval);
        assertFalse(AppConfig.allowPlay);

        // This list has no help_doc or version_code. The test expects scheduleAll to take b.json
        // while helpDoc, adsInterval and allowPlay keep h.txt, 4 and false, and an error to be
        // logged. Reading ends after schedule_all, and the empty list gives no channels.
        String noHelp = "{\"interval_ads\":\"9\",\"schedule_all\":\"b.json\",\"allow_play\":\"true\",\"list\":[]}";
        assertTrue(AppConfig.loadChannels(writeList(noHelp)).isEmpty());
        assertEquals("b.json", AppConfig.scheduleAll);
        assertEquals("h.txt", AppConfig.helpDoc);
        assertFalse(AppConfig.allowPlay);
        assertEquals(4, AppConfig.adsInterval);
        assertFalse(AppConfig.errorLog.isEmpty());
    }
}
