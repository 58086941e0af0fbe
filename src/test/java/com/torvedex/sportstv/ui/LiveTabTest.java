/*
 * Tests the Live tab built from the schedule. It expects rows of coming matches in start order
 * with time, sport, event and teams, and a channel picker whose choice starts an acestream intent.
 * A schedule encoded with the wrong key must leave the tab unchanged, rows must be built in the
 * context of their own adapter, and MatchComparator must sort by timestamp.
 */
package com.torvedex.sportstv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.torvedex.sportstv.AppConfig;
import com.torvedex.sportstv.AppContext;
import com.torvedex.sportstv.MainActivity;
import com.torvedex.sportstv.R;
import com.torvedex.sportstv.RunningApp;
import com.torvedex.sportstv.WithRunningApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LiveTabTest extends WithRunningApp {
    @Test
    public void liveTabListsComingMatchesInOrderAndOpensAPickedChannel() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        MainActivity.writeInstallTimestamp(0);
        ListView live = app.tab(0);
        assertEquals(2, live.getAdapter().getCount());
        // The rows are in rowText's " | " form; the part before the time is not pinned.
        assertTrue(RunningApp.rowText(live, 0), RunningApp.rowText(live, 0).matches(".+ \\| \\d\\d:\\d\\d \\| Motorsport \\| Grand Prix \\| Monza GP"));
        assertTrue(RunningApp.rowText(live, 1).endsWith("| Football | Cup Final | Red Lions - Blue Eagles"));

        RunningApp.click(live, 1);
        AlertDialog dialog = RunningApp.dialog();
        ListView channels = dialog.getListView();
        // Entries read as a name with a second name in brackets; the first is clicked, so its
        // acestream id is the one the started intent must carry.
        assertEquals("Sport Two (SportTwo)", channels.getAdapter().getItem(0));
        assertEquals("Arena One (Arena)", channels.getAdapter().getItem(1));
        RunningApp.click(channels, 0);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("acestream://1b2c3d4e5f60718293a4b5c6d7e8f90123456789"), started.getData());
    }

    @Test
    public void aScheduleNoKeyDecodesLeavesTheTabAsItWas() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        // A key other than the list's server_key is used, split as ListServer splits it (first 32
        // characters, then the rest) before encrypt, so the app cannot decode the schedule written
        // with it.
        String other = AppContext.getInstance().dataModel.getdata("another-key", 0);
        byte[] encoded = AppConfig.encrypt(other.substring(0, 32), other.substring(32), "[]");
        File schedule = new File(app.activity.getFilesDir(), "own/sc_all.json");
        Files.write(schedule.toPath(), Base64.getEncoder().encode(encoded));
        // loadPlaylists runs again with an empty list; the tab still holding the two sample
        // matches shows that the undecodable schedule left the earlier one in place.
        app.activity.loadPlaylists(new ArrayList<>());
        assertEquals(2, app.tab(0).getAdapter().getCount());
    }

    @Test
    public void rowsAreInflatedInTheContextOfTheirOwnAdapter() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        ListView live = app.tab(0);
        ListView streams = app.tab(1);
        // Adapters made afterwards on the application context must not change the context that the
        // tabs' adapters inflate rows in; both tab rows must still come from the activity.
        Context other = app.activity.getApplicationContext();
        new ScheduleAdapter(other, R.layout.sc_row_element, new ArrayList<MatchInfo>());
        new FavouriteAdapter(other, R.layout.new_row_element, new ArrayList<FavouriteItem>(), null, true);
        assertSame(app.activity, live.getAdapter().getView(0, null, live).getContext());
        assertSame(app.activity, streams.getAdapter().getView(0, null, streams).getContext());
    }

    @Test
    public void matchComparatorOrdersByStartTime() {
        List<MatchInfo> matches = new ArrayList<>();
        for (long time : new long[] {30, 10, 20}) {
            // Only timestamp drives the comparator; teams carries "m" plus the time, so 30, 10, 20
            // must come out as m10, m20, m30.
            MatchInfo match = new MatchInfo("d", "t", "s", "c", "m" + time, "");
            match.timestamp = time;
            matches.add(match);
        }
        Collections.sort(matches, new MatchComparator());
        assertEquals(Arrays.asList("m10", "m20", "m30"), Arrays.asList(matches.get(0).teams, matches.get(1).teams, matches.get(2).teams));
    }
}
