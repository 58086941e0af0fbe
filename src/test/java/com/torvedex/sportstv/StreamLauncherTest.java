package com.torvedex.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class StreamLauncherTest extends WithRunningApp {
    @Test
    public void channelRowPastThePlayGateOpensTheEngineAndEveryThirdLaunchShowsAnAd() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        // Install timestamp 0 lets launches pass the play gate; thePlayGateAndChangeAds shows that
        // without it the app reports "Playback is not active yet" and starts nothing.
        MainActivity.writeInstallTimestamp(0);
        ListView streams = app.openGroup(0);
        RunningApp.click(streams, 0);
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(133, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(Uri.parse("acestream://0a1b2c3d4e5f60718293a4b5c6d7e8f901234567"), started.intent.getData());

        // Interstitials are counted across launches: none after the first and second launches, one
        // after the third, which is the every third of the test's name.
        RunningApp.click(streams, 1);
        assertEquals(0, app.activity.interstitialAd.getShownCount());
        // Back leaves group 0, so openGroup(1) can pick the second group from the top level.
        app.activity.onBackPressed();
        RunningApp.click(app.openGroup(1), 1);
        assertEquals(Uri.parse("http://localhost:18080/live/arena2.acelive"), shadowOf(app.activity).getNextStartedActivity().getData());
        assertEquals(1, app.activity.interstitialAd.getShownCount());
    }

    @Test
    public void thePlayGateAndChangeAds() throws Exception {
        app = new RunningApp(folder.getRoot(), "allow_play", "false").serve().launch();
        String ace = "acestream://0a1b2c3d4e5f60718293a4b5c6d7e8f901234567";
        StreamLauncher.openStream(ace, "Sport One HD");
        // With allow_play off in the list, openStream leaves no trace: no started activity and no
        // dialog.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertNull(RunningApp.dialog());

        // allowPlay is switched on directly, with no install timestamp written, so the second gate
        // stops the launch and its dialog ends with the offset.
        AppConfig.allowPlay = true;
        StreamLauncher.openStream(ace, "Sport One HD");
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        String message = RunningApp.message(RunningApp.dialog());
        assertTrue(message, message.matches("Playback is not active yet.*\\nOffset = \\d+\\n"));
        // Dismissed so that the dialog() calls further on do not return this one.
        RunningApp.dialog().dismiss();

        MainActivity.writeInstallTimestamp(0);
        // With adsInterval 1 and changeAds on, the first open only sets isStartApp and shows no
        // interstitial; the next open shows one.
        AppConfig.adsInterval = 1;
        AppConfig.changeAds = true;
        StreamLauncher.openStream(ace, "Sport One HD");
        assertTrue(AppConfig.isStartApp);
        assertEquals(0, app.activity.interstitialAd.getShownCount());
        StreamLauncher.openStream(ace, "Sport One HD");
        assertEquals(1, app.activity.interstitialAd.getShownCount());
    }

    @Test
    public void withNothingToOpenTheLinkTheStoreLinkIsOfferedForPhoneOrTv() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        MainActivity.writeInstallTimestamp(0);
        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // when no activity resolves the intent, and the test expects the app to answer with the
        // install dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[] links = {"market://details?id=org.acestream.media", "market://details?id=org.acestream.media.atv"};
        for (String link : links) {
            StreamLauncher.openStream("acestream://0a1b2c3d4e5f60718293a4b5c6d7e8f901234567", "Sport One HD");
            AlertDialog install = RunningApp.dialog();
            assertEquals("Get from Play Store", install.getListView().getAdapter().getItem(0));
                // Turned off before the click so the store intent, which has no handler here
                // either, is recorded instead of throwing.
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            RunningApp.click(install.getListView(), 0);
            assertEquals(Uri.parse(link), shadowOf(app.activity).getNextStartedActivity().getData());
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            // For the second pass checking is back on and the UI mode is television, and the same
            // call is expected to offer the .atv store link.
            UiModeManager uiMode = (UiModeManager) app.activity.getSystemService(Context.UI_MODE_SERVICE);
            shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
    }

    @Test
    public void httpLinksGoToAnHlsPlayerOrAskForMxPlayer() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        // Checking is off here, so the HLS intent is recorded with no player installed, and the
        // app also shows its "Starting" toast.
        RunningApp.click(app.openGroup(0), 2);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://localhost:18080/hls/sportnews.m3u8"), started.getData());
        assertEquals("application/vnd.apple.mpegurl", started.getType());
        assertEquals("Starting Sport News", ShadowToast.getTextOfLatestToast());

        // With checking on, nothing takes the HLS intent, and the app is expected to fall back to
        // asking for MX Player.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        StreamLauncher.openStream("http://localhost:18080/hls/sportnews.m3u8", "Sport News");
        assertTrue(RunningApp.message(RunningApp.dialog()).startsWith("Please install MxPlayer"));
    }
}
