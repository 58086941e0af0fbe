/*
 * Exercises DataModelWrapper: parsing two playlist files into group and channel rows, counting
 * rows under a '#'-joined path, and looking up channels by index and by full path. The second test
 * builds ciphertext with AppConfig.encrypt from each getdata string for indexes -1 to 1, and
 * expects MainActivity.decryptWithServerKey to recover it. A string made from another server key
 * must be refused.
 */
package com.torvedex.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

public class DataModelTest extends WithRunningApp {
    @Test
    public void groupRowsChannelRowsAndSizes() throws Exception {
        DataModelWrapper model = new DataModelWrapper();
        model.clear();
        // The parsers take paths beginning with '/' that resolve inside this folder, so both files
        // are written here first.
        model.setTempFoler(folder.getRoot().getPath());
        Files.write(new File(folder.getRoot(), "a.dat").toPath(),
                "#EXTM3U\n#EXTINF:-1,One\nacestream://one\n#EXTINF:-1,Two\nhttp://host/two.m3u8\n".getBytes());
        Files.write(new File(folder.getRoot(), "b").toPath(), "#EXTINF:0,Three\nacestream://three\n".getBytes());
        model.parse_file("/a.dat", "G1", "Cat");
        // The second file has no #EXTM3U header and goes through the other parser. Both add under
        // category Cat, as groups G1 and G2.
        model.parse_arena_file("/b", "G2", "Cat");

        // Three channels in all, two from a.dat and one from b. Cat holds two rows, its groups,
        // and an unknown category or group counts zero instead of failing.
        assertEquals(3, model.getSize(""));
        assertEquals(2, model.getSize("Cat"));
        assertEquals(2, model.getSize("Cat#G1"));
        assertEquals(0, model.getSize("Nowhere"));
        assertEquals(0, model.getSize("Cat#Nowhere"));

        assertEquals("G2", model.getChannelInfo(0, "Cat", 1));
        assertEquals("G2", model.getChannelInfo(2, "Cat", 1));
        assertEquals("http://host/two.m3u8", model.getChannelInfo(0, "Cat#G1", 1));
        assertEquals("Two", model.getChannelInfo(1, "Cat#G1", 1));
        assertEquals("Two", model.getChannelInfo(2, "Cat#G1", 1));
        assertEquals("", model.getChannelInfo(0, "Cat#G1", 2));

        // getChannelInfo2 looks up by category#group#name, and an unknown name gives "" rather
        // than null.
        assertEquals("acestream://three", model.getChannelInfo2(true, "Cat#G2#Three"));
        assertEquals("", model.getChannelInfo2(true, "Cat#G2#Gone"));

        model.clear();
        assertEquals(0, model.getSize(""));
    }

    @Test
    public void decryptWithServerKeyDecryptsEachOfTheThreeKeysAndNoOther() throws Exception {
        MainActivity activity = (app = new RunningApp(folder.getRoot()).launch()).activity;
        DataModelWrapper model = AppContext.getInstance().dataModel;
        AppConfig.serverKey = "key-under-test";
        // For each index, the first 32 characters of getdata's string serve as key and the rest as
        // vector. The Base64 text carries a trailing newline that decryptWithServerKey must
        // accept.
        for (int index = -1; index <= 1; index++) {
            String data = model.getdata(AppConfig.serverKey, index);
            byte[] encrypted = AppConfig.encrypt(data.substring(0, 32), data.substring(32), "[\"text " + index + "\"]");
            assertEquals("[\"text " + index + "\"]", activity.decryptWithServerKey(Base64.getEncoder().encodeToString(encrypted) + "\n"));
        }
        // A string from a different server key must not decrypt, and the result is null rather
        // than an exception.
        String other = model.getdata("another-key", 0);
        byte[] encrypted = AppConfig.encrypt(other.substring(0, 32), other.substring(32), "[\"secret\"]");
        assertNull(activity.decryptWithServerKey(Base64.getEncoder().encodeToString(encrypted)));
    }
}
