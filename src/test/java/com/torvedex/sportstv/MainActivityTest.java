/*
 * Checks MainActivity as a whole: the tabs and toolbar at launch, the list download and its status
 * line, refresh, the update prompt, the settings menu item, the ad views and the install-timestamp
 * file. Most tests build a RunningApp on the temporary folder, sometimes overriding list keys,
 * call serve() when the list must download, and launch it. A later app in the same test gets a new
 * folder, and several tests stop the previous app first.
 */
package com.torvedex.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends WithRunningApp {
    @Test
    public void startsWithItsFourTabs() throws Exception {
        // Nothing is served, so the download fails. The tabs, the toolbar and the status, refresh,
        // back and banner views are still expected.
        app = new RunningApp(folder.getRoot()).launch();
        TabLayout tabs = app.activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Live", "Streams", "Favorites", "Help !"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
        }
        assertTrue(app.activity.getSupportActionBar() != null);
        for (int id : new int[] {R.id.textView, R.id.btn_refresh, R.id.btn_back, R.id.frameLayout}) {
            assertTrue(app.activity.findViewById(id).isShown());
        }
    }

    @Test
    public void downloadShowsGroupsThenAGroupsChannels() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        // The status line begins with this text only when the download succeeded.
        assertTrue(app.status(), app.status().startsWith("Download completed in "));

        ListView streams = app.tab(1);
        // At the top level the Streams tab lists groups, numbered from 01.
        assertEquals(2, streams.getAdapter().getCount());
        assertEquals("01: Football", RunningApp.rowText(streams, 0));
        assertEquals("02: Arena", RunningApp.rowText(streams, 1));

        // Clicking a group toasts its name, sets the static groupPath to category#group, and
        // refills the same list with that group's three channels.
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
        // After a refresh the model still holds the five sample channels and the tab two groups,
        // so the reload replaces rows instead of adding to them.
        assertEquals(5, AppContext.getInstance().dataModel.getSize(""));
        assertEquals(2, app.tab(1).getAdapter().getCount());
    }

    @Test
    public void refreshWhileTheListDownloadsStartsNoSecondDownload() throws Exception {
        app = new RunningApp(folder.getRoot()).serve();
        // Built without launch(), so the download started on create has not been waited for when
        // refresh is clicked. The log must still show one onPostExecute.
        app.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.activity.findViewById(R.id.btn_refresh).performClick();
        SportsTvStart.finishBackgroundWork();
        assertEquals(1, ShadowLog.getLogsForTag(MainActivity.class.getName()).stream().filter(log -> log.msg.equals("onPostExecute")).count());
        assertEquals(2, app.tab(1).getAdapter().getCount());
    }

    @Test
    public void statusShowsTheErrorWhenTheServerIsDownOrAFileIsMissing() throws Exception {
        app = new RunningApp(folder.getRoot()).launch();
        // Nothing is served here, so the status carries the connection error.
        assertTrue(app.status(), app.status().contains("Connection refused"));

        // The only source names a file the server lacks, so the status shows the 404.
        JSONArray list = new JSONArray().put(new JSONObject()
                .put("source", "lists/missing.m3u").put("postfix", "Gone").put("type", "m3u"));
        app = new RunningApp(folder.newFolder(), "list", list).serve().launch();
        assertTrue(app.status(), app.status().contains("404"));
    }

    @Test
    public void updatePromptYesOpensTheStoreForAPackageName() throws Exception {
        // A list version_code of 11 brings the prompt, and 10 further down does not.
        app = new RunningApp(folder.getRoot(), "version_code", "11").serve().launch();
        AlertDialog dialog = RunningApp.dialog();
        assertEquals("A new version of SportsTV is available. Update now?", RunningApp.message(dialog));
        RunningApp.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Yes opens the market: details page for the app's own package.
        assertEquals(Uri.parse("market://details?id=com.torvedex.sportstv"),
                shadowOf(app.activity).getNextStartedActivity().getData());
    }

    @Test
    public void updatePromptLinksNoAndVersionRules() throws Exception {
        // Nothing handles market: here, so Yes falls back to the web store page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, an intent starts only when a resolver is registered for it. The
        // web page is registered, so the fallback is what starts.
        String web = "https://play.google.com/store/apps/details?id=com.torvedex.sportstv";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        app = new RunningApp(folder.newFolder(), "version_code", "11").serve().launch();
        RunningApp.press(RunningApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse(web), shadowOf(app.activity).getNextStartedActivity().getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        app.stop();

        // An update_link in the list replaces the store page as what Yes opens.
        app = new RunningApp(folder.newFolder(), "version_code", "11", "update_link", "http://localhost/app.apk").serve().launch();
        RunningApp.press(RunningApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("http://localhost/app.apk"), shadowOf(app.activity).getNextStartedActivity().getData());
        app.stop();

        app = new RunningApp(folder.newFolder(), "version_code", "11").serve().launch();
        AlertDialog dialog = RunningApp.dialog();
        // No closes the dialog and starts nothing.
        RunningApp.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        app.stop();

        app = new RunningApp(folder.newFolder(), "version_code", "10").serve().launch();
        assertNull(RunningApp.dialog());
        app.stop();

        // An empty update_msg suppresses the prompt even though the version is newer.
        app = new RunningApp(folder.newFolder(), "version_code", "11", "update_msg", "").serve().launch();
        assertNull(RunningApp.dialog());
    }

    @Test
    public void settingsMenuItemOpensSettings() throws Exception {
        app = new RunningApp(folder.getRoot()).launch();
        Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        // The menu action starts SettingsActivity, and building it from the started intent must
        // leave it running.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertFalse(settings.isFinishing());
    }

    @Test
    public void adsShowBannerAndReloadTheInterstitialAfterItCloses() throws Exception {
        // An empty interstitial key leaves frameLayout without a banner. The default list puts an
        // AdView there and loads the interstitial.
        app = new RunningApp(folder.getRoot(), "ADMOB_APP_Interstitial", "").serve().launch();
        assertEquals(0, ((FrameLayout) app.activity.findViewById(R.id.frameLayout)).getChildCount());
        app.stop();

        app = new RunningApp(folder.newFolder()).serve().launch();
        FrameLayout banner = app.activity.findViewById(R.id.frameLayout);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertTrue(app.activity.interstitialAd.isLoaded());
        // After one show the ad is loaded again, so the next show has one ready.
        app.activity.showInterstitial();
        assertEquals(1, app.activity.interstitialAd.getShownCount());
        assertTrue(app.activity.interstitialAd.isLoaded());
    }

    @Test
    public void installTimestampFirstRunMoveAndBadContent() throws Exception {
        File cache = folder.newFolder("cache");
        File files = folder.newFolder("files");
        // readInstallTimestamp keeps app_install_timestamp in the playlistUrl folder and takes an
        // older copy from the streamUrl folder.
        AppContext.getInstance().streamUrl = cache.getPath();
        AppContext.getInstance().playlistUrl = files.getPath();
        File stored = new File(files, "app_install_timestamp");

        long now = System.currentTimeMillis() / 1000;
        // With no file yet, the current time in seconds is written and returned, within two
        // seconds of the test's clock.
        long first = MainActivity.readInstallTimestamp();
        assertTrue(Math.abs(first - now) <= 2);
        assertEquals(String.valueOf(first), new String(Files.readAllBytes(stored.toPath())));

        File old = new File(cache, "app_install_timestamp");
        Files.write(old.toPath(), "1234".getBytes());
        // A file in the old folder wins: its 1234 is returned and the old file is gone afterwards.
        assertEquals(1234, MainActivity.readInstallTimestamp());
        assertFalse(old.exists());

        Files.write(stored.toPath(), "12ab\n".getBytes());
        // Content that is not a number, here 12ab with a newline, reads as 0.
        assertEquals(0, MainActivity.readInstallTimestamp());
    }
}
