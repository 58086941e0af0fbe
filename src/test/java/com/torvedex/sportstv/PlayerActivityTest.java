/*
 * Runs PlayerActivity against EngineStandIn, installed through SportsTvStart.installEngineApp so
 * that binding to the engine service reaches it. The tests cover engine start, stat polling
 * through the engine's HTTP API, playback, stop, leaving and error paths. openPlayer reaches the
 * player as a user does and builds it from the intent MainActivity started. poll and answer let a
 * test step the stat monitor one tick at a time and change what the HTTP API returns. stopEngine
 * ends the monitor loop and the engine after each test.
 */
package com.torvedex.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.torvedex.sportstv.stubs.EngineStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class PlayerActivityTest extends WithRunningApp {
    /**
     * Set only by tests that install the engine. It stays null otherwise, which stopEngine allows
     * for.
     */
    EngineStandIn engine;
    PlayerActivity player;
    ActivityController<PlayerActivity> controller;

    @After
    public void stopEngine() {
        if (player != null) {
            // Clearing monitoring ends the stat monitor's loop, so no tick runs on into the next
            // test.
            player.monitoring = false;
        }
        if (engine != null) {
            engine.stop();
        }
    }

    /** Opens the first acestream channel from MainActivity with show_ads on, past the play gate. */
    PlayerActivity openPlayer() throws Exception {
        app = new RunningApp(folder.getRoot(), "show_ads", "true").serve().launch();
        MainActivity.writeInstallTimestamp(0);
        RunningApp.click(app.openGroup(0), 0);
        Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // The stream id of the first group's first channel reaches the player as an extra, and the
        // player is built from this same intent.
        assertEquals("0a1b2c3d4e5f60718293a4b5c6d7e8f901234567", intent.getStringExtra("INTENT_TAG_STREAM_ID"));
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        // Lets the background work the player starts on create finish, including the manifest
        // request that fills engineInfo.
        SportsTvStart.finishBackgroundWork();
        return player;
    }

    /**
     * One stat poll: waits (up to 2 s) for the monitor's next tick, then runs the download it
     * starts. The tick after it is about a second away, so what a test does next runs alone.
     */
    static void poll() throws InterruptedException {
        SportsTvStart.finishBackgroundWork();
        long end = System.currentTimeMillis() + 2000;
        // The main looper stays idle until the monitor posts its next tick, so the wait ends when
        // it turns busy. After 2 s it gives up and runs without a tick.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        SportsTvStart.finishBackgroundWork();
    }

    /** Has the engine's HTTP API answer path with body. */
    void answer(String path, String body) {
        // Any handler already on the path is removed first, since the JDK HTTP server refuses a
        // second context for the same path.
        engine.http.removeContext(path);
        engine.http.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playerStartsTheEnginePollsStatsPlaysAndStops() throws Exception {
        engine = SportsTvStart.installEngineApp();
        openPlayer();
        List<String> handled = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Handler")) {
            // Handler log messages begin with the message name before a comma. MSG_ENGINE_STARTING
            // must come before MSG_ENGINE_READY.
            handled.add(item.msg.split(",")[0]);
        }
        assertTrue(handled.toString(), handled.indexOf("MSG_ENGINE_STARTING") >= 0
                && handled.indexOf("MSG_ENGINE_STARTING") < handled.indexOf("MSG_ENGINE_READY"));
        assertTrue(player.engineInfo.statUrl.contains("/ace/stat/"));

        poll();
        // After one poll the fields show status dl, a download figure of 250 to 259, a one-digit
        // peer count and prebuffer as two numbers joined by '_'.
        assertEquals("dl", text(player, R.id.tv_status));
        assertTrue(text(player, R.id.tv_download).matches("25\\d"));
        assertTrue(text(player, R.id.tv_peers).matches("\\d"));
        assertTrue(text(player, R.id.tv_prebuffer).matches("\\d+_\\d+"));

        player.findViewById(R.id.button_play).performClick();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(player.engineInfo.playbackUrl, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Back during playback asks before stopping, and No keeps the player open.
        player.onBackPressed();
        assertEquals("Channel is playing, stop it?", RunningApp.message(RunningApp.dialog()));
        RunningApp.press(RunningApp.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(player.isFinishing());

        // Stop sets the status to ENGINE_STOPPED and peers to '-', and ends monitoring. The engine
        // then no longer knows the session behind statUrl.
        player.findViewById(R.id.button_cmd_stop).performClick();
        SportsTvStart.finishBackgroundWork();
        assertEquals("ENGINE_STOPPED", text(player, R.id.tv_status));
        assertEquals("-", text(player, R.id.tv_peers));
        assertFalse(player.monitoring);
        String stat = new String(java.net.URI.create(player.engineInfo.statUrl).toURL().openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(stat, stat.contains("unknown playback session"));
    }

    @Test
    public void backWhilePlayingYesStopsAndLeaves() throws Exception {
        engine = SportsTvStart.installEngineApp();
        openPlayer();
        poll();
        player.onBackPressed();
        // Yes on the back prompt both stops the engine and finishes the activity.
        RunningApp.press(RunningApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(player.isFinishing());
        assertEquals("ENGINE_STOPPED", text(player, R.id.tv_status));
    }

    @Test
    public void destroyingThePlayerEndsItsStatPolling() throws Exception {
        engine = SportsTvStart.installEngineApp();
        openPlayer();
        poll();
        controller.pause().stop().destroy();
        // Destroying the activity must let the monitor thread end, and join waits up to 3 s for
        // it.
        player.statMonitor.join(3000);
        assertFalse(player.statMonitor.isAlive());
    }

    @Test
    public void engineErrorPaths() throws Exception {
        // No engine is installed yet, so opening the player toasts that the engine app is missing.
        openPlayer();
        assertEquals("Ace Stream is not installed", ShadowToast.getTextOfLatestToast());
        player.monitoring = false;

        RunningApp.resetStatics();
        engine = SportsTvStart.installEngineApp();
        // With the manifest answering only a stat_url of x, statUrl stays null. Play and stop then
        // change nothing: the status stays ENGINE_READY and no video URI is set.
        answer("/ace/manifest.m3u8", "{\"response\": {\"stat_url\": \"x\"}}");
        player = Robolectric.buildActivity(PlayerActivity.class, player.getIntent()).setup().get();
        SportsTvStart.finishBackgroundWork();
        assertNull(player.engineInfo.statUrl);
        poll();
        player.findViewById(R.id.button_play).performClick();
        player.findViewById(R.id.button_cmd_stop).performClick();
        SportsTvStart.finishBackgroundWork();
        assertEquals("ENGINE_READY", text(player, R.id.tv_status));
        assertNull(shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void aStatBodyThatIsNotJsonKeepsTheLastValues() throws Exception {
        engine = SportsTvStart.installEngineApp();
        openPlayer();
        poll();
        String peers = text(player, R.id.tv_peers);
        // When a body is not JSON, the poll keeps the previous status and peer values instead of
        // clearing them.
        answer("/ace/stat/", "engine busy");
        poll();
        assertEquals("dl", text(player, R.id.tv_status));
        assertEquals(peers, text(player, R.id.tv_peers));
    }
}
