/*
 * Builds one running copy of the app for a test. The constructor resets the app's static state and
 * fills a folder from the sample data, serve() puts a ListServer on that folder, and launch()
 * starts MainActivity through SportsTvStart; tests chain these in that order, and one test skips
 * serve. The instance helpers drive the launched activity's tabs and status text. The static
 * helpers read and click list rows and dialogs, and tab, click and press each drain background
 * work so that assertions see the settled screen.
 */
package com.torvedex.sportstv;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvedex.sportstv.stubs.ListServer;
import com.torvedex.sportstv.ui.LiveFootballFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: the app's static state back to a first start, the list-server stand-in on a copy
 * of the sample data, and MainActivity launched as the launcher does.
 */
public class RunningApp {
    /**
     * A relative path, so it resolves against the directory the tests run in; this class only
     * reads it and writes its changes to the copy.
     */
    public static final File SAMPLE = new File("stubs/listserver/data");
    public File data;
    public ListServer server;
    public MainActivity activity;

    /** Copies the sample data into folder, with the main list's keys changed as given (k, v, ...). */
    public RunningApp(File folder, Object... listChanges) throws Exception {
        // Reset comes first because static fields outlive any one activity, so a value set by an
        // earlier test could otherwise still be in place when this app starts.
        resetStatics();
        data = folder;
        // Files.walk visits a directory before its contents, so each target folder already exists
        // when a file is copied into it.
        try (Stream<Path> files = Files.walk(SAMPLE.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Example: with p at stubs/listserver/data/own/a.json this gives own/a.json,
                // resolved to folder/own/a.json; SAMPLE itself relativizes to the empty path and
                // resolves to folder, which createDirectories accepts when it exists. toString
                // lets a path from one file system resolve against another.
                Path target = folder.toPath().resolve(SAMPLE.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // REPLACE_EXISTING lets a folder that already holds files take the copy
                    // instead of failing on the first name that clashes.
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The sample must hold the main list as sportstv.json; otherwise readAllBytes throws
        // NoSuchFileException out of the constructor.
        File list = new File(folder, "sportstv.json");
        JSONObject root = new JSONObject(new String(Files.readAllBytes(list.toPath())));
        // listChanges is read in key, value pairs: ("allow_play", "false") puts the string "false"
        // at root key allow_play. An odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < listChanges.length; i += 2) {
            root.put((String) listChanges[i], listChanges[i + 1]);
        }
        // put has replaced each named key or added it when absent, and getBytes writes the result
        // in the platform's default charset.
        Files.write(list.toPath(), root.toString().getBytes());
    }

    public RunningApp serve() throws IOException {
        // data is the folder holding the changed list, so the server hands out the list with the
        // constructor's changes applied.
        server = new ListServer(data).start();
        return this;
    }

    public RunningApp launch() {
        // activity stays null until this runs, so status, tab and openGroup need launch first.
        activity = SportsTvStart.launchApp().get();
        return this;
    }

    public void stop() {
        // server is null when serve was never called, as in a test that only launches.
        if (server != null) {
            server.stop();
        }
    }

    public String status() {
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    /** Shows the tab and returns its list. */
    public ListView tab(int index) {
        activity.viewPager.setCurrentItem(index);
        // Background work is drained after the page is selected and before the list is looked up,
        // so the tab's rows are loaded when the caller reads them.
        SportsTvStart.finishBackgroundWork();
        Fragment page = ((TabPagerAdapter) activity.viewPager.getAdapter()).getItem(index);
        return SportsTvStart.findList(page.getView());
    }

    /** Shows the Streams tab and opens the group at that row. */
    public ListView openGroup(int row) {
        // row counts from 0 in the Streams list as it stands, so once a group is open the same
        // index names a row inside that group.
        ListView streams = tab(1);
        click(streams, row);
        return streams;
    }

    public static String rowText(ListView list, int position) {
        // The row is built fresh with no view to reuse, and each text that texts collects from it
        // is joined with " | "; LiveTabTest matches its patterns against this form.
        return String.join(" | ", SportsTvStart.texts(list.getAdapter().getView(position, null, list), new java.util.ArrayList<>()));
    }

    public static void click(ListView list, int position) {
        // The row view comes from the adapter rather than the screen, so the click works whether
        // or not the row is laid out; performItemClick hands it to the list's item click listener
        // with the adapter's id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        SportsTvStart.finishBackgroundWork();
    }

    /** The latest dialog, when it is showing. */
    public static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so without the isShowing check a closed dialog
        // would still be returned.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String message(AlertDialog dialog) {
        // AlertDialog shows its message in the view with id android.R.id.message; a dialog with no
        // message view makes this throw NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void press(AlertDialog dialog, int button) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
        dialog.getButton(button).performClick();
        SportsTvStart.finishBackgroundWork();
    }

    static void resetStatics() {
        MainActivity.groupPath = null;
        LiveFootballFragment.matchesJson = null;
        AppContext.getInstance().engineClient = null;
        AppContext.getInstance().httpApiPort = null;
        AppContext.getInstance().listView = null;
        AppConfig.adsInterval = 5;
        AppConfig.ready = true;
        AppConfig.isStartApp = false;
        AppConfig.admobBannerId = "";
        AppConfig.admobInterstitialId = "";
        AppConfig.changeAds = false;
        AppConfig.sportsLoadCount = 0;
        AppConfig.allowPlay = false;
        AppConfig.showAds = false;
        AppConfig.scheduleAll = "";
        AppConfig.helpDoc = "";
        AppConfig.versionCode = -1;
        AppConfig.allowPlayMinOffset = 0;
        AppConfig.unlockCode = "";
        // aaa is also the server_key ListServer falls back to when the list names none.
        AppConfig.serverKey = "aaa";
        AppConfig.updateMsg = "";
        AppConfig.updateLink = "";
        AppConfig.playStoreLink = "";
        AppConfig.playStoreLinkTv = "";
        try {
            // favourites is private in FavouriteFragment, so it is cleared by reflection; set with
            // a null target works only on a static field, and a renamed or removed field fails the
            // test at once with IllegalStateException.
            java.lang.reflect.Field favourites = com.torvedex.sportstv.ui.FavouriteFragment.class.getDeclaredField("favourites");
            favourites.setAccessible(true);
            favourites.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
