/*
 * Opens the Help tab of a served app and checks its texts and its unlock flow. The zone line must
 * match the sentence pattern, and the body must equal the sample help.txt. A wrong code brings a
 * dialog and leaves the code field and activate button shown. The right code brings a
 * confirmation, makes readInstallTimestamp return 0 and hides both views.
 */
package com.torvedex.sportstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class HelpTabTest extends WithRunningApp {
    @Test
    public void helpShowsZoneAndTextAndTheUnlockCodeOpensTheGate() throws Exception {
        app = new RunningApp(folder.getRoot()).serve().launch();
        app.tab(3);
        View help = app.activity.helpFragment.getView();
        String zone = ((TextView) help.findViewById(R.id.TEXT_VIEW1)).getText().toString();
        assertTrue(zone, zone.matches("Times are shown in your time zone \\(.+\\)"));
        assertEquals(new String(Files.readAllBytes(new File(RunningApp.SAMPLE, "help.txt").toPath())),
                ((TextView) help.findViewById(R.id.TEXT_VIEW)).getText().toString());

        EditText code = help.findViewById(R.id.editText);
        View activate = help.findViewById(R.id.btn_active);
        assertEquals(View.VISIBLE, code.getVisibility());
        assertEquals(View.VISIBLE, activate.getVisibility());

        code.setText("not-the-code");
        activate.performClick();
        AlertDialog dialog = RunningApp.dialog();
        assertEquals("Wrong unlock code.", RunningApp.message(dialog));
        RunningApp.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, code.getVisibility());

        // unlockCode is static, so the test sets the value that the activate button compares
        // against.
        AppConfig.unlockCode = "code-set-by-this-test";
        code.setText("code-set-by-this-test");
        activate.performClick();
        assertEquals("Unlocked: playback is active.", RunningApp.message(RunningApp.dialog()));
        // Unlocking is seen through the install timestamp, which then reads 0, the value other
        // tests write to get past the play gate.
        assertEquals(0, MainActivity.readInstallTimestamp());
        assertEquals(View.GONE, code.getVisibility());
        assertEquals(View.GONE, activate.getVisibility());
    }
}
