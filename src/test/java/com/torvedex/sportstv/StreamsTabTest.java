/*
 * Checks back navigation in the Streams tab. MainActivity.groupPath holds the open group as names
 * joined by #, and the back button or Back key drops its last level. Back at the top level asks to
 * exit, and the activity finishes only on the positive button.
 */
package com.torvedex.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;

public class StreamsTabTest extends WithRunningApp {
    @Test
    public void backClimbsOutOfAGroupThenAsksToExit() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        ListView streams = app.openGroup(1);
        assertEquals("01: Arena One", RunningApp.rowText(streams, 0));

        app.activity.findViewById(R.id.btn_back).performClick();
        // One step back leaves the group's parent in groupPath, and the same ListView is refilled
        // with the group rows.
        assertEquals("Torrent-tv.ru", MainActivity.groupPath);
        assertEquals("02: Arena", RunningApp.rowText(streams, 1));

        app.openGroup(0);
        app.activity.onBackPressed();
        assertEquals(2, streams.getAdapter().getCount());

        app.activity.onBackPressed();
        AlertDialog exit = RunningApp.dialog();
        assertEquals("Exit app ?", RunningApp.message(exit));
        RunningApp.press(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(app.activity.isFinishing());

        app.activity.onBackPressed();
        RunningApp.press(RunningApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void backDropsOnlyTheLastOfSeveralLevels() throws Exception {
        app = new RunningApp(folder.getRoot()).launch();
        // Set directly, with no list server, to test only the trimming: each Back cuts off the
        // part after the last #, and with one level left no exit dialog has appeared yet.
        MainActivity.groupPath = "Top#Middle#Inner";
        app.activity.onBackPressed();
        assertEquals("Top#Middle", MainActivity.groupPath);
        app.activity.onBackPressed();
        assertEquals("Top", MainActivity.groupPath);
        assertEquals(null, RunningApp.dialog());
    }
}
