/*
 * Main screen that shows a channel catalogue in four tabs with banner and interstitial ads, and
 * refreshes that catalogue from a server. onCreate fills the shared AppContext paths and native
 * data model, builds the tabs and parses any list already on disk. While groupPath is still null
 * it also starts DownloadListTask, which fetches the list, optional schedule and help files and
 * the group files on worker threads. Back on the UI thread, loadPlaylists clears the native model,
 * decrypts and re-parses each group file, and the fragments reload. The public static groupPath
 * holds a '#'-joined navigation path that onBackPressed walks back one level at a time.
 */
package com.torvedex.sportstv;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torvedex.sportstv.ui.AboutFragment;
import com.torvedex.sportstv.ui.FavouriteFragment;
import com.torvedex.sportstv.ui.LiveFootballFragment;
import com.torvedex.sportstv.ui.SourceFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {


    ViewPager viewPager;
    TabLayout tabLayout;

    /**
     * Null until startDownload runs; because it is static it outlives a recreated activity in the
     * same process, which is what makes onCreate skip the initial load the second time.
     */
    public static String groupPath;
    MainActivity activity;

    private final String logTag = getClass().getName();

    private AdView bannerAd;
    public com.google.android.gms.ads.InterstitialAd interstitialAd;

    /**
     * Install time in seconds since the epoch, or 0 when the stored value could not be read or
     * parsed; set once in onCreate.
     */
    public static long installTimestamp;

    String m3uLink;
    Button refreshButton;
    TextView statusText;

    public SourceFragment streamsFragment;
    public LiveFootballFragment liveFragment;
    public AboutFragment helpFragment;
    public FavouriteFragment favouriteFragment;
    /** The latest list download; a refresh starts no other while it runs. */
    DownloadListTask listTask;

    /**
     * Sets groupPath to the server host, creates the ownPath folder under the files directory and
     * starts a new DownloadListTask, replacing the listTask reference.
     */
    public void startDownload() {
        groupPath = AppContext.getInstance().serverHost;
        File file = new File(this.getFilesDir().getAbsolutePath() + AppContext.getInstance().ownPath);
        file.mkdir();
        listTask = new DownloadListTask();
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    private int getVersionCode() {
        // Stays -1 if the package info cannot be read, so showUpdateDialog then offers any update
        // whose code is 0 or more.
        int verCode = -1;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;

    }

    /**
     * Compares canonical paths so ".." and symlinks are resolved first, and adds a trailing
     * separator so that a sibling such as "/data/filesX/a" does not match the base "/data/files".
     * The base folder itself and any path that fails to resolve give false.
     */
    private static boolean isInsideFolder(String baseFolder, String path) {
        try {
            String base = new File(baseFolder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
     * caller owns both.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Requires onCreate to have set streamUrl (the cache dir) and playlistUrl (the files dir)
     * first. A timestamp file found in the cache dir is copied to the files dir and then deleted.
     * A missing or unreadable file counts as a first run: the current time is written and
     * returned. Content that does not parse as a number gives 0.
     */
    public static long readInstallTimestamp() {
        String cacheFilePath = AppContext.getInstance().streamUrl + "/app_install_timestamp";
        String filePath = AppContext.getInstance().playlistUrl + "/app_install_timestamp";

        // move a timestamp left in the cache folder over to the files folder
        File oldLocationFile = new File(cacheFilePath);
        if (oldLocationFile.exists()) {
            try {
                FileInputStream localInputStream = new FileInputStream(oldLocationFile);
                File destFileProfile = new File(AppContext.getInstance().playlistUrl, "/app_install_timestamp");
                FileOutputStream localFileOutputStream = new FileOutputStream(destFileProfile);
                copyStream(localInputStream, localFileOutputStream);
                oldLocationFile.delete();
            }
            catch (IOException e) {
            }
        }

        long result;
        // Current time in whole seconds, since Date.getTime is in milliseconds.
        long current = Calendar.getInstance().getTime().getTime() / 1000;

        String text;
        try {
            // open the file for reading
            InputStream instream = new FileInputStream(filePath);
            text = MainActivity.readStream(instream);
        }
        catch (IOException e) {
            // Any IOException, most often a missing file, lands here; the fresh timestamp is saved
            // without a trailing newline, which is the same format writeInstallTimestamp uses.
            String date = Long.toString(current);
            try {
                FileOutputStream outputStream = new FileOutputStream(filePath);
                outputStream.write(date.getBytes());
                outputStream.close();
            } catch (IOException e1) { }

            return current;
        }
        catch (Exception e) {
            // readStream declares Exception, so failures other than IOException end up here and
            // return 0 without writing anything.
            return 0;
        }

        // drop the trailing newline added by readStream
        if (!text.isEmpty() && text.charAt(text.length() - 1) == '\n') {
            text = text.substring(0, text.length() - 1);
        }
        try {
            // For example, a file holding "1234567890" is read back as "1234567890\n", trimmed and
            // parsed to 1234567890; any text such as "abc" makes parseLong throw and the method
            // return 0.
            result = Long.parseLong(text);
            return result;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Overwrites the timestamp file in the files dir with the decimal seconds and returns false
     * only if opening or writing fails.
     */
    public static boolean writeInstallTimestamp(long timestampSec) {

        String filePath = AppContext.getInstance().playlistUrl + "/app_install_timestamp";
        String date = Long.toString(timestampSec);

        try {
            FileOutputStream outputStream = new FileOutputStream(filePath);
            outputStream.write(date.getBytes());
            outputStream.close();
            return true;
        } catch (IOException e1) { }

        return false;
    }


    /**
     * Returns without a dialog unless the offered version code is greater than the installed one.
     * A "Yes" tap opens updateLink, and "No" just dismisses the dialog.
     */
    public void showUpdateDialog(int newVersionCode, String updateMessage, final String updateLink)
    {
        if (newVersionCode <= getVersionCode()) {
            return;
        }

        // A link that does not start with "http" is taken as a package id and opened through the
        // store instead of as a web address.
        final Boolean isPackageName = !updateLink.startsWith("http");
        // Showing a dialog on an activity that is finishing would target a window that is going
        // away, so this case is skipped.
        if (MainActivity.this.isFinishing()) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // One listener serves both buttons; only the positive button starts an activity.
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    if (isPackageName) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + updateLink)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + updateLink)));
                        }
                    }
                    else {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateLink)));
                    }
                }
            }
        };
        alert.setMessage(updateMessage).setPositiveButton("Yes", dialogListener)
                .setNegativeButton("No", dialogListener).show();
    }

    /**
     * The SDK is initialized on every call, which happens from onCreate and again after each list
     * download. The banner check below keeps repeat calls from adding a second banner, and empty
     * unit ids from AppConfig leave ads off.
     */
    public void initAds() {
        Log.d(logTag, "start initialize ads");
        com.google.android.gms.ads.MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        Log.d(logTag, "stop initialize ads");

        // Once a banner exists, every later call stops here, so the interstitial is also set up
        // only once.
        if (bannerAd != null) {
            return;
        }

        if (AppConfig.admobBannerId.isEmpty() || AppConfig.admobInterstitialId.isEmpty()) {
            return;
        }

        FrameLayout bannerContainer = (FrameLayout) findViewById(R.id.frameLayout);

        bannerAd = new AdView(this);
        // The banner is created in code and added to the frameLayout container, rather than being
        // declared in the layout.
        bannerAd.setAdSize(AdSize.SMART_BANNER);
        String adUnitId = AppConfig.admobBannerId;
        Log.d("initAds", "admob_app_banner = " + adUnitId);
        bannerAd.setAdUnitId(adUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
        bannerAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                System.out.print("loaded");
            }

        });
        bannerContainer.addView(bannerAd);

        adUnitId = AppConfig.admobInterstitialId;
        Log.d("initAds", "admob_app_Interstitial = " + adUnitId);
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        // set the ad unit ID
        interstitialAd.setAdUnitId(adUnitId);

        interstitialAd.loadAd(new AdRequest.Builder().build());

        // set the ad listener
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdClosed() {
                // load the next interstitial
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Runs downloadAll on a worker thread and then finishDownload on the UI thread. The fields
     * carry state between the two: collected error text, the parsed channel list and the start
     * time used for the elapsed-time message.
     */
    class DownloadListTask extends AsyncTask<String, Integer, String> {
        /**
         * Holds the per-group download threads so that onCancelled can set their cancelled flags
         * and downloadAll can join them.
         */
        ArrayList<DownloadTask> downloadThreads = new ArrayList<DownloadTask>();
        String resultMessage = "";
        ArrayList<Channel> playlist;
        long startTime;

        public DownloadListTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadAll(params);
        }

        @Override
        protected void onPostExecute(String result) {
            finishDownload(result);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            showProgress(values);
        }

        @Override
        protected void onCancelled() {
            // The list download and the schedule and help downloads are not tracked here, so only
            // the group downloads get the cancel flag.
            resultMessage = "DownloadMyOwnList onCancelled";
            if (downloadThreads != null) {
                for (int i = 0; i < downloadThreads.size(); i++) {
                    downloadThreads.get(i).cancelled = true;
                }
            }
        }


        //AsyncTask runs on foreground (UIThread)
        protected void showProgress(Integer... msg) {
            // The progress values are ignored; every update shows the same text.
            statusText.setText("Downloading list...! ");

        }

        /**
         * The list file is deleted and then downloaded again synchronously, because its entries
         * decide which group files to fetch. The optional schedule and help files follow, one at a
         * time. The group files are then started as parallel threads, all joined before the method
         * returns, and their longer error texts are added to resultMessage.
         */
        protected String downloadAll(String... urls) {

            String result = "";
            startTime = System.currentTimeMillis();
            publishProgress(1);     //start dowload msg
            String listname = AppContext.getInstance().playlistUrl + AppContext.getInstance().ownPath + AppContext.getInstance().dataModel.getStrConfig("LISTNAME");
            File f= new File(listname);
            // Deleting first means loadChannels reads only what this download writes, not an older
            // copy.
            f.delete();
            // The TEMP config value is the source URL for the list, and the file is saved to the
            // files dir plus ownPath plus LISTNAME.
            DownloadTask task = new DownloadTask(AppContext.getInstance().dataModel.getStrConfig("TEMP"), listname);
            task.start();
            try {
                // Joining keeps the list download synchronous on this worker thread, so
                // loadChannels below sees the finished file.
                task.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // This replaces rather than appends, which resets any message left over from an
            // earlier run.
            resultMessage = task.errorMessage;

            playlist = AppConfig.loadChannels(listname);

            // The schedule and help downloads run only when AppConfig gives a path, which is
            // resolved against the HOST config value and written to fixed names under ownPath.
            if (!AppConfig.scheduleAll.equals("")) {
                String outFile = AppContext.getInstance().playlistUrl + AppContext.getInstance().ownPath + "/sc_all.json";
                DownloadTask task2 = new DownloadTask(AppContext.getInstance().dataModel.getStrConfig("HOST") + "/" + AppConfig.scheduleAll, outFile);
                task2.start();
                try {
                    task2.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!AppConfig.helpDoc.equals("")) {
                String outFile = AppContext.getInstance().playlistUrl + AppContext.getInstance().ownPath + "/help.txt";
                DownloadTask task2 = new DownloadTask(AppContext.getInstance().dataModel.getStrConfig("HOST") + "/" + AppConfig.helpDoc, outFile);
                task2.start();
                try {
                    task2.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            //download channel list
            for (int i = 0; i < playlist.size(); i++) {
                String groupUrl = playlist.get(i).url;
                // Relative group URLs are joined to the HOST config value; for example
                // "lists/a.m3u" becomes HOST + "/lists/a.m3u".
                if (!groupUrl.startsWith("http"))
                    groupUrl = AppContext.getInstance().dataModel.getStrConfig("HOST") + "/" + playlist.get(i).url;

                String outfname = AppContext.getInstance().playlistUrl + playlist.get(i).shortName;
                // A shortName that resolves outside the files dir, such as "/../x", is skipped, so
                // no download for it is started or tracked.
                if (!isInsideFolder(AppContext.getInstance().playlistUrl, outfname)) {
                    continue;
                }
                task = new DownloadTask(groupUrl, outfname);
                task.start();
                try {
                    // Starts are spaced 150 ms apart, so ten groups take about 1.5 s just to
                    // launch.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, because catching InterruptedException clears
                    // it.
                    Thread.currentThread().interrupt();
                }
                downloadThreads.add(task);
            }
            try {
                // All threads are joined before their errorMessage fields are read, so each
                // message is final when it is collected.
                for (int j = 0; j < downloadThreads.size(); j++) {
                    task = downloadThreads.get(j);
                    task.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < downloadThreads.size(); i++) {
                result = downloadThreads.get(i).errorMessage;
                // Only messages longer than 4 characters are counted as errors and appended.
                if (result.length() > 4) {
                    resultMessage += result;
                }
            }

            // Always returns "", so finishDownload receives an empty result and relies on the
            // task's fields instead.
            return "";
        }

        //AsyncTask executes on foreground (UIThread)
        protected void finishDownload(String result) {
            Log.d(logTag, "onPostExecute");

            if (!AppConfig.updateLink.equals("") && !AppConfig.updateMsg.equals("")) {
                showUpdateDialog(AppConfig.versionCode, AppConfig.updateMsg, AppConfig.updateLink);
            }

            // Uses the playlist parsed in downloadAll, so the native model now holds the newly
            // downloaded groups.
            loadPlaylists(playlist);

            Log.d(logTag, "reparse done");

            initAds();

            Log.d(logTag, "initAds done");

            if (streamsFragment != null) {
                streamsFragment.loadChannels();

                Log.d(logTag, "sourceFragment.initListView() done");
            }

            // The status line changes only when the native size query for "" returns 0 or more.
            long dataSize = AppContext.getInstance().dataModel.getSize("");
            if (dataSize >= 0) {
                if (resultMessage != null && !resultMessage.isEmpty()) {
                    statusText.setText(resultMessage);
                }
                else {
                    // The time is in milliseconds converted to seconds; a run that started 2500 ms
                    // earlier shows "Download completed in 2.5 (s)".
                    @SuppressLint("DefaultLocale") String message = String.format("Download completed in %.1f (s)", (double)(System.currentTimeMillis()-startTime)/1000.0);
                    statusText.setText(message);
                }
            }
        }
    }

    /**
     * Tries up to three key strings from the native model for AppConfig.serverKey, at indexes -1,
     * 0 and 1, and returns the first successful decryption, or null if all three fail.
     */
    public String decryptWithServerKey(String encoded) {
        String data = AppContext.getInstance().dataModel.getdata(AppConfig.serverKey, -1);
        // The native string is split into its first 32 characters and the rest, passed as two
        // arguments; a string shorter than 32 characters throws StringIndexOutOfBoundsException.
        String line = AppConfig.decryptBase64(encoded, data.substring(0,32), data.substring(32));
        if (line != null) {
            return line;
        }
        data = AppContext.getInstance().dataModel.getdata(AppConfig.serverKey, 0);
        line = AppConfig.decryptBase64(encoded, data.substring(0,32), data.substring(32));
        if (line != null) {
            return line;
        }
        data = AppContext.getInstance().dataModel.getdata(AppConfig.serverKey, 1);
        line = AppConfig.decryptBase64(encoded, data.substring(0,32), data.substring(32));
        if (line != null) {
            return line;
        }
        return null;
    }

    /**
     * Clears the native model, then loads the optional schedule into the Live tab and feeds each
     * group file to the native parser that matches its title. Entries titled "m3u" are decrypted
     * into a temporary .dat file first, "arena4viewerphp" entries are parsed as stored, and any
     * other title is ignored. Any failure for an entry is swallowed and that entry is skipped.
     */
    public void loadPlaylists(ArrayList<Channel> playlist) {
        // Clearing first keeps a re-parse from adding the same channels twice.
        AppContext.getInstance().dataModel.clear();
        JSONArray scheduleAll;

        // Requires liveFragment to exist, which initViews ensures in onCreate; a missing file, a
        // failed decryption or bad JSON is caught and leaves the Live tab as it was.
        if (!AppConfig.scheduleAll.equals("")) {
            try {
                InputStream fis = new FileInputStream(this.getFilesDir().getAbsolutePath() +  AppContext.getInstance().ownPath + "/sc_all.json");
                String data = MainActivity.readStream(fis);

                data = decryptWithServerKey(data);
                fis.close();

                scheduleAll = new JSONArray(data);
                // An empty schedule array keeps the matches already shown.
                if (scheduleAll.length() > 0) {
                    liveFragment.matchesJson = scheduleAll;
                    liveFragment.loadMatches();
                }
            } catch (Exception e) {
            }
        }

        for (int j = 0; j < playlist.size(); j++) {

            Channel channel = playlist.get(j);
            if (channel.title.equals("m3u")) {
                try {
                    // decode the list into a temporary .dat file for the native parser
                    String chData = "";
                    String originalM3u = this.getApplicationContext().getFilesDir() + channel.shortName;
                    String decodedM3u = this.getApplicationContext().getFilesDir() + channel.shortName + ".dat";
                    String filesDir = this.getApplicationContext().getFilesDir().getAbsolutePath();
                    // Both the source file and the .dat file must resolve inside the files dir,
                    // otherwise the entry is skipped.
                    if (!isInsideFolder(filesDir, originalM3u) || !isInsideFolder(filesDir, decodedM3u)) {
                        continue;
                    }
                    InputStream fis = new FileInputStream(originalM3u);
                    chData = MainActivity.readStream(fis);

                    // If all three keys fail this becomes null, and getBytes below throws; the
                    // catch then skips the entry without writing a .dat file.
                    chData = decryptWithServerKey(chData);
                    fis.close();

                    FileOutputStream fos = new FileOutputStream(decodedM3u);
                    fos.write(chData.getBytes());
                    fos.close();
                    // The native parser gets the name relative to the files dir, which is the
                    // folder passed to setTempFoler in onCreate.
                    AppContext.getInstance().dataModel.parse_file(channel.shortName + ".dat", channel.group, channel.category);
                    File f = new File(decodedM3u);
                    // The decrypted copy exists only while the parser runs; it is deleted right
                    // after.
                    f.delete();
                }
                catch (Exception e) {

                }
            }
            else if (channel.title.equals("arena4viewerphp")) {
                // This format is parsed straight from the downloaded file, without decryption.
                AppContext.getInstance().dataModel.parse_arena_file(channel.shortName, channel.group, channel.category);
            }
        }
    }

    /**
     * Builds the tabs in the order Live, Streams, Favorites, Help and keeps a reference to each
     * fragment, which later code uses to reload them.
     */
    private void setupViewPager(ViewPager viewPager) {

        FragmentManager fm = this.getSupportFragmentManager();

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(fm);

        String title = "Live";
        this.liveFragment = new LiveFootballFragment();
        pagerAdapter.addFragment(this.liveFragment, title);

        this.streamsFragment = new SourceFragment();
        String source = "Streams";
        this.streamsFragment.setSource(source);
        pagerAdapter.addFragment(this.streamsFragment, source);

        this.favouriteFragment = new FavouriteFragment();
        this.favouriteFragment.setTitle("Favourites");
        pagerAdapter.addFragment(this.favouriteFragment, "Favorites");

        this.helpFragment = new AboutFragment();
        pagerAdapter.addFragment(this.helpFragment, "Help !");

        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Expects initAds to have created interstitialAd; when the ad has not loaded yet, nothing is
     * shown and a debug line is logged.
     */
    public void showInterstitial() {
        // Show the ad if it's ready.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }


    /**
     * Must run before loadPlaylists, since that method writes schedule data into liveFragment.
     */
    public void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the AppContext paths and data model are set before
        // readInstallTimestamp and loadPlaylists use them, and the views are built before any
        // parsing touches the fragments.
        super.onCreate(savedInstanceState);

        AppContext.getInstance().dataModel = new DataModelWrapper();
        AppContext.getInstance().streamUrl = this.getCacheDir().getAbsolutePath();
        AppContext.getInstance().playlistUrl = this.getFilesDir().getAbsolutePath();
        AppContext.getInstance().mainActivity = this;

        installTimestamp = readInstallTimestamp();

        setContentView(R.layout.activity_main);

        Log.d(logTag, "start initialize ads");
        com.google.android.gms.ads.MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        Log.d(logTag, "stop initialize ads");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));

        String tempFolderPath = getFilesDir().getAbsolutePath();
        // The files dir is handed to the native model, and loadPlaylists later writes its
        // temporary .dat files in that same folder.
        AppContext.getInstance().dataModel.setTempFoler(tempFolderPath);

        activity = this;
        m3uLink = AppContext.getInstance().dataModel.getStrConfig("LINK_M3U");

        refreshButton = (Button) findViewById(R.id.btn_refresh);
        statusText = (TextView) findViewById(R.id.textView);

        this.initViews();

        // Only on the first create in a process is the list already on disk parsed, so there is
        // content at once, and the download started that refreshes it; startDownload also sets
        // groupPath.
        if (groupPath == null) {
            ArrayList<Channel> playlist = AppConfig.loadChannels(this.getFilesDir().getAbsolutePath() + AppContext.getInstance().ownPath + AppContext.getInstance().dataModel.getStrConfig("LISTNAME"));
            loadPlaylists(playlist);
            startDownload();
        }
        initAds();
    }

    /**
     * groupPath is split on '#'. With one segment or fewer the user is asked whether to exit.
     * Otherwise the last segment is dropped and the stream list reloads; for example "a#b#c"
     * becomes "a#b". Because split drops trailing empty strings, "a#" counts as one segment and
     * leads to the exit question.
     */
    @Override
    public void onBackPressed() {

        List<String> pathToken = Arrays.asList(groupPath.split("#"));
        if (pathToken.size() <= 1) {
            DialogInterface.OnClickListener dialogListener = new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The exit happens only after "Yes", and it runs the default back
                                // handling before finish.
                                MainActivity.super.onBackPressed();
                                finish();
                            }
                        }
                    };
            new AlertDialog.Builder(activity).setMessage("Exit app ?").setPositiveButton("Yes", dialogListener)
                    .setNegativeButton("No", dialogListener).show();
        }
        else {
            // Rebuilds the path from every segment except the last, each followed by '#', then
            // removes the final '#'.
            groupPath = "";
            for (int k = 0; k < pathToken.size() - 1; k++) {
                groupPath += pathToken.get(k) + "#";
            }
            if (groupPath.charAt(groupPath.length() - 1) == '#') {
                groupPath = groupPath.substring(0, groupPath.length() - 1);
            }
            if (this.streamsFragment != null) {
                this.streamsFragment.loadChannels();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_settings) {
            Intent myIntent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(myIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    public void downloadOnClick(View v) {
        // A tap while a list download runs is dropped; that download brings the fresh list.
        if (listTask == null || listTask.getStatus() == AsyncTask.Status.FINISHED) {
            listTask = new DownloadListTask();
            listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    /**
     * Lets a view's click do the same as the back key, including the exit question at the top
     * level.
     */
    public void backToGroup(View v) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // See which child activity is calling us back.
        if (requestCode == 133) {
            if (resultCode == RESULT_OK) {
                String s = intent.getStringExtra("result");
            }
        }
        else if (requestCode == 134) {
            if (resultCode == RESULT_OK) {
                String s = intent.getStringExtra("result");
            }
        }
    }

    /**
     * Reads with the platform default charset and ends each line with "\n", so "\r\n" endings
     * become "\n" and any non-empty text ends with a newline; an empty stream gives "". Closing
     * the reader also closes the stream that was passed in.
     */
    public static String readStream(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
}
