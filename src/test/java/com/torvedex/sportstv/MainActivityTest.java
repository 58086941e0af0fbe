package com.torvedex.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    RunningApp app;

    @After
    public void stopServer() {
        app.stop();
    }

    @Test
    public void startsWithItsFourTabs() throws Exception {
        app = new RunningApp(folder.getRoot()).launch();
        TabLayout tabs = app.activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Live", "Streams", "Favorites", "Help !"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
        }
    }

    @Test
    public void downloadShowsGroupsThenAGroupsChannels() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        assertTrue(app.status(), app.status().startsWith("Download completed in "));

        ListView streams = app.tab(1);
        assertEquals(2, streams.getAdapter().getCount());
        assertEquals("01: Football", RunningApp.rowText(streams, 0));
        assertEquals("02: Arena", RunningApp.rowText(streams, 1));

        RunningApp.click(streams, 0);
        assertEquals("Group Football", ShadowToast.getTextOfLatestToast());
        assertEquals("Torrent-tv.ru#Football", MainActivity.groupPath);
        assertEquals(3, streams.getAdapter().getCount());
        assertEquals("01: Sport One HD", RunningApp.rowText(streams, 0));
        assertEquals("03: Sport News", RunningApp.rowText(streams, 2));
    }

    @Test
    public void refreshDoesNotDoubleTheRows() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        app.activity.findViewById(R.id.btn_refresh).performClick();
        SportsTvStart.finishBackgroundWork();
        assertTrue(app.status().startsWith("Download completed in "));
        assertEquals(5, AppContext.getInstance().dataModel.getSize(""));
        assertEquals(2, app.tab(1).getAdapter().getCount());
    }

    @Test
    public void statusShowsTheErrorWhenTheServerIsDownOrAFileIsMissing() throws Exception {
        app = new RunningApp(folder.getRoot()).launch();
        assertTrue(app.status(), app.status().contains("Connection refused"));

        JSONArray list = new JSONArray().put(new JSONObject()
                .put("source", "lists/missing.m3u").put("postfix", "Gone").put("type", "m3u"));
        app = new RunningApp(folder.newFolder(), "list", list).serve().launch();
        assertTrue(app.status(), app.status().contains("404"));
    }
}
