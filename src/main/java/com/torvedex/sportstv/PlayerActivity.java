/*
 * Plays one stream, named by the INTENT_TAG_STREAM_ID extra, through the local engine's HTTP API
 * and shows its live statistics. onCreate binds the shared EngineClient. When the ready message
 * arrives, PlayerHandler builds playbackUrl from the HTTP API port and clicks Get Info, which
 * downloads the manifest response and starts StatMonitorThread. That thread posts code 199 every
 * second, and each 199 message clicks Get Stat to fetch engineInfo.statUrl. Each DownloadTask
 * saves the response body to a file named after its action, reads it back on the UI thread and
 * hands it to EngineReceiver. EngineReceiver then fills engineInfo or statInfo, or resets the
 * labels after a stop.
 */
package com.torvedex.sportstv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends android.support.v7.app.AppCompatActivity {

    VideoView videoView;
    Button playButton;
    Button stopButton;
    Button getInfoButton;
    Button getStatButton;
    TextView statusText;
    TextView peersText;
    TextView downloadText;
    TextView prebufferText;
    /**
     * Replaced by each parsed stat response. It stays null until the first one, and the label
     * update checks for that.
     */
    StatInfo statInfo;
    /**
     * Null until a main response is parsed. Stat, Stop and Play do nothing while it or the URL
     * they need is null.
     */
    EngineInfo engineInfo;
    StatMonitorThread statMonitor;
    String streamId;
    /**
     * Set in onCreate so that inner listeners can pass the activity as a Context.
     */
    PlayerActivity activity;
    /**
     * Set true by StatMonitorThread and false by Stop and onDestroy; the poll loop runs while it
     * is true.
     */
    boolean monitoring;
    /**
     * Engine manifest URL. It is null until the HTTP API port is known, either from AppContext in
     * onCreate or from MSG_ENGINE_READY.
     */
    String playbackUrl = null;
    final String logTag = "_Player";

    /**
     * Created together with the activity, so it uses the main thread's looper and its messages may
     * update views.
     */
    private final PlayerHandler handler = new PlayerHandler(this);

    /**
     * A static nested class that reaches the activity only through the reference passed to its
     * constructor.
     */
    private static class PlayerHandler extends Handler {

        final String logTag = "Handler";
        private PlayerActivity activity;

        PlayerHandler(PlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message message) {
            // The what codes must match those sent by StatMonitorThread (199) and EngineClient
            // (AceStreamEngineMessages); any other value is only logged.
            switch (message.what) {
                // periodic tick from StatMonitorThread
                case 199:
                    Log.d(logTag, "MSG_UPDATE_STAT_CLICK");
                    // Goes through the Get Stat listener, so a tick does nothing until engineInfo
                    // has a stat URL.
                    this.activity.getStatButton.performClick();
                    break;
                // engine callbacks forwarded by EngineClient
                case AceStreamEngineMessages.MSG_ENGINE_UNPACKING:
                    Log.d(logTag, "UNPACKING");
                    this.activity.statusText.setText("ENGINE_UNPACKING");
                    break;
                case AceStreamEngineMessages.MSG_ENGINE_STARTING:
                    Log.d(logTag, "MSG_ENGINE_STARTING");
                    this.activity.statusText.setText("ENGINE_STARTING");
                    break;
                case AceStreamEngineMessages.MSG_ENGINE_READY:
                    // EngineClient.onReady puts the listen port in arg1 and the HTTP API port in
                    // arg2. A value of 0 means the port could not be read.
                    final int engineApiPort = message.arg1;
                    int httpApiPort = message.arg2;
                    Log.d(logTag, "MSG_ENGINE_READY, engineApiPort =" + engineApiPort + ", httpApiPort=" + httpApiPort);

                    if (httpApiPort == 0) {
                        // fall back to the default HTTP API port
                        httpApiPort = 6878;
                    }
                    // Stored in AppContext so that a later PlayerActivity can build its URL in
                    // onCreate without waiting for a ready message.
                    AppContext.getInstance().httpApiPort = String.valueOf(httpApiPort);
                    activity.playbackUrl = "http://127.0.0.1:" + AppContext.getInstance().httpApiPort + "/ace/manifest.m3u8?id=" + activity.streamId + "&format=json&use_api_events=1&use_stop_notifications=1";
                    this.activity.statusText.setText("ENGINE_READY");
                    // Starts the main-response download and the poll thread.
                    this.activity.getInfoButton.performClick();
                    break;
                case AceStreamEngineMessages.MSG_ENGINE_WAIT_CONNECTION:
                    Log.d(logTag, "MSG_ENGINE_WAIT_CONNECTION");
                    this.activity.statusText.setText("ENGINE_WAIT_CONNECTION");
                    break;
                case AceStreamEngineMessages.MSG_ENGINE_STOPPED:
                    Log.d(logTag, "MSG_ENGINE_STOPPED");
                    this.activity.statusText.setText("ENGINE_STOPPED");
                    break;
                default:
                    Log.d(logTag, "what = " + message.what);
                    break;
            }
        }

    }

    /**
     * Every field keeps the raw JSON string. A key missing from a response leaves its field null;
     * for example, a missing progress with total_progress 40 shows "null_40".
     */
    public class StatInfo {

        String status;
        String uploaded;
        String speedDown;
        String speedUp;
        String downloaded;
        String playbackSessionId;
        String time;
        String peers;
        String totalProgress;
        String isEncrypted;
        String isLive;
        String progress;
        String selectedStreamIndex;

    }

    /**
     * Filled from the main response. encrypted and isLive are parsed to ints, and the three URLs
     * drive the Stat, Stop and Play buttons.
     */
    public class EngineInfo {
        int encrypted;
        String statUrl;
        String playbackSessionId;
        int isLive;
        String playbackUrl;
        String commandUrl;
    }

    public PlayerActivity() {
        Log.d(logTag, "constructor");
    }


    /**
     * The EngineClient lives in AppContext, so it and its binding outlive this activity. The
     * handler is attached only when the client is first created; a client that already exists
     * keeps the handler it was given.
     */
    public void bindEngine() {
        if (AppContext.getInstance().engineClient == null) {
            AppContext.getInstance().engineClient = new EngineClient(getApplicationContext());
            AppContext.getInstance().engineClient.setHandler(handler);
        }
        AppContext.getInstance().engineClient.bindEngineService();
    }


    /**
     * Fetches one URL off the UI thread and writes the body to filePath. onPostExecute then reads
     * the file back and passes it to the receiver under the action. url, filePath and action must
     * be set before the task runs, as startDownload does.
     */
    public class DownloadTask extends AsyncTask<Void, Void, String> {

        String TAG = "AsyncDownloadUrl";
        String url;
        String filePath;
        String errorMessage;
        ByteArrayOutputStream downloadedData;
        String action = "ACTION_ENGINE_GET_MAIN_RESPONSE";

        @Override
        protected String doInBackground(Void... params) {

            Log.d(TAG, "download starting: " + url);

            HttpURLConnection urlConnection = null;
            InputStream is = null;
            ByteArrayOutputStream bos = null;
            // Reset on each run so that no state from a previous run carries over.
            downloadedData = null;
            errorMessage = "";

            try {
                URL url = new URL(this.url);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(7000);
                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                String responseMsg = urlConnection.getResponseMessage();
                Log.d(TAG, "responseMsg: " + responseMsg);

                // Only a 200 body is read. Any other status returns "code message", for example
                // "404 Not Found".
                if (status == HttpURLConnection.HTTP_OK) {

                    is = urlConnection.getInputStream();
                    bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                } else {
                    errorMessage = status + " " + urlConnection.getResponseMessage();
                    return errorMessage;
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                // The result is the exception's message, which may be null.
                return errorMessage;
            } finally {
                try {
                    // The old file is deleted first. A failed download therefore leaves no file,
                    // readFile throws, and deliverResult sends an empty string instead of stale
                    // data.
                    new File(filePath).delete();
                    // bos exists once a 200 response starts reading, so a body cut short by a read
                    // error is written as well.
                    if (bos != null) {
                        bos.close();

                        FileOutputStream fos = new FileOutputStream(filePath);
                        fos.write(bos.toByteArray());
                        fos.close();
                        downloadedData = bos;
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    errorMessage = e.getMessage();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // An empty string means success.
            return "";
        }

        // This method is invoked in the UI thread
        @Override
        protected void onPostExecute(String errMsg) {
            // Runs on the UI thread, so the receiver it calls may update views.
            deliverResult(errMsg);
        }


        /**
         * Reads the saved body back as a string. It throws if the file is missing, for example
         * after a failed download.
         */
        public String readFile(String fileName) throws Exception {
            String result = null;

            File myFile = new File(fileName);
            FileInputStream fIn = new FileInputStream(myFile);
            result = MainActivity.readStream(fIn);
            fIn.close();
            return result;
        }

        protected void deliverResult(String errMsg) {
            String data = "";
            try {
                // Any failure here leaves data empty. JSONObject then throws on the empty string,
                // and the receiver only logs the error.
                data = readFile(filePath);
            } catch (Exception ex) {

            }

            Log.d(TAG, "download errMsg: " + errorMessage);
            Intent intent = new Intent();
            intent.setAction(action);
            intent.putExtra("STATE_ENGINE_PLAYING", data);
            Log.d(TAG, "download data: " + data);
            // The receiver is called directly, not broadcast, so it runs at once on the UI thread;
            // the action picks the branch.
            receiver.onReceive(PlayerActivity.this, intent);
        }

    }

    /**
     * The file name comes from the action, for example files/ACTION_ENGINE_GET_STAT.txt, so tasks
     * with the same action share one file. The thread pool lets stat, info and stop downloads run
     * in parallel instead of one after another.
     */
    private void startDownload(String url, String action) {
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.TAG = "player";
        downloadTask.action = action;
        downloadTask.url = url;
        downloadTask.filePath = getApplicationContext().getFilesDir().getPath() + "/" + action + ".txt";
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Called only by DownloadTask.deliverResult.
     */
    private EngineReceiver receiver = new EngineReceiver();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        this.statusText = (TextView) findViewById(R.id.tv_status);
        this.peersText = (TextView) findViewById(R.id.tv_peers);
        this.prebufferText = (TextView) findViewById(R.id.tv_prebuffer);
        this.downloadText = (TextView) findViewById(R.id.tv_download);


        Intent intent = getIntent();
        // Used as the id parameter of the manifest URL.
        streamId = intent.getStringExtra("INTENT_TAG_STREAM_ID");
        Log.d(logTag, "mStreamId = " + streamId);


        // Engine messages are posted to the main looper, so none is handled before onCreate
        // returns and the views below are assigned.
        bindEngine();


        this.activity = this;

        this.getInfoButton = (Button) findViewById(R.id.button_get_info);
        this.getInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(PlayerActivity.this.playbackUrl, "ACTION_ENGINE_GET_MAIN_RESPONSE");

                // A new poll thread starts only when none is marked as running.
                if (!monitoring) {
                    statMonitor = new StatMonitorThread();
                    statMonitor.start();
                }
            }
        });

        this.getStatButton = (Button) findViewById(R.id.button_get_stat);
        this.getStatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (engineInfo != null && engineInfo.statUrl != null) {
                    startDownload(engineInfo.statUrl, "ACTION_ENGINE_GET_STAT");
                }
            }
        });

        this.stopButton = (Button) findViewById(R.id.button_cmd_stop);
        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (engineInfo != null && engineInfo.commandUrl != null) {
                    String cmdStopUrl = engineInfo.commandUrl + "?method=stop";
                    startDownload(cmdStopUrl, "ACTION_ENGINE_CMD_STOP");
                }
                // The poll loop ends after its current sleep.
                monitoring = false;
            }
        });

        this.videoView = (VideoView) findViewById(R.id.videoView);
        this.playButton = (Button) findViewById(R.id.button_play);
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Plays the playback_url from the main response, not the manifest URL kept in
                // playbackUrl.
                if (engineInfo != null && engineInfo.playbackUrl != null) {
                    Uri uri = Uri.parse(engineInfo.playbackUrl);
                    videoView.setVideoURI(uri);
                    MediaController vidControl = new MediaController(activity);
                    vidControl.setAnchorView(videoView);
                    videoView.setMediaController(vidControl);

                    videoView.start();
                }
            }
        });

        // The port is known when an earlier activity received a ready message.
        if (AppContext.getInstance().httpApiPort != null) {
            this.playbackUrl = "http://127.0.0.1:" + AppContext.getInstance().httpApiPort
                    + "/ace/manifest.m3u8?id=" + streamId
                    + "&format=json"
                    + "&use_api_events=1"
                    + "&use_stop_notifications=1";
        }

        // service already bound: act as if the engine just became ready
        if (AppContext.getInstance().engineClient.bound) {
            Log.d(logTag, "service bound already");
            // Uses the playbackUrl built above, because no new ready message may come for a
            // binding that already exists.
            getInfoButton.performClick();
        }
    }

    /**
     * Posts message 199 every second while monitoring is true. It never touches views itself; the
     * handler does that on the main thread. An interrupt is ignored, and the loop goes on.
     */
    public class StatMonitorThread extends Thread {
        @Override
        public void run() {
            monitoring = true;
            while (monitoring) {
                Message msg = handler.obtainMessage(199);
                handler.sendMessage(msg);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {

                }
            }
            Log.d(logTag, "ThreadMonitorStat finished");
        }
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when the status label reads exactly "dl". Otherwise it stops
        // the stream and leaves at once.
        if (!this.statusText.getText().toString().equals("dl")) {
            stopButton.performClick();
            super.onBackPressed();
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // Stops the stream before finishing, the same way as the direct path.
                            activity.stopButton.performClick();
                            PlayerActivity.super.onBackPressed();

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
            builder.setMessage("Channel is playing, stop it?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the poll loop, as Stop does, so the thread does not outlive the activity.
        monitoring = false;
        super.onDestroy();
    }


    /**
     * Handles the body of each download, chosen by the intent action. An unknown action is
     * ignored.
     */
    final class EngineReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = "";

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            switch (action) {
                case "ACTION_ENGINE_GET_STAT":
                    Bundle bundle = intent.getExtras();

                    // Have we got anything?

                    if (bundle != null) {

                        // data is empty when the saved file could not be read, and JSONObject then
                        // throws.
                        data = bundle.getString("STATE_ENGINE_PLAYING");
                        Log.d(logTag, "downloaded data:" + data);
                        try {
                            JSONObject jObject = new JSONObject(data);
                            if (jObject.has("response")) {

                                // A new StatInfo replaces the old one only when the reply has a
                                // response object. Otherwise the old values are drawn again.
                                statInfo = new StatInfo();

                                JSONObject jsonResponse = jObject.getJSONObject("response");

                                if (jsonResponse.has("status")) statInfo.status = jsonResponse.getString("status");
                                if (jsonResponse.has("uploaded")) statInfo.uploaded = jsonResponse.getString("uploaded");
                                if (jsonResponse.has("speed_down")) statInfo.speedDown = jsonResponse.getString("speed_down");
                                if (jsonResponse.has("speed_up")) statInfo.speedUp = jsonResponse.getString("speed_up");
                                if (jsonResponse.has("downloaded")) statInfo.downloaded = jsonResponse.getString("downloaded");
                                if (jsonResponse.has("playback_session_id")) statInfo.playbackSessionId = jsonResponse.getString("playback_session_id");
                                if (jsonResponse.has("time")) statInfo.time = jsonResponse.getString("time");
                                if (jsonResponse.has("peers")) statInfo.peers = jsonResponse.getString("peers");
                                if (jsonResponse.has("total_progress")) statInfo.totalProgress = jsonResponse.getString("total_progress");
                                if (jsonResponse.has("is_encrypted")) statInfo.isEncrypted = jsonResponse.getString("is_encrypted");
                                if (jsonResponse.has("is_live")) statInfo.isLive = jsonResponse.getString("is_live");
                                if (jsonResponse.has("progress")) statInfo.progress = jsonResponse.getString("progress");
                                if (jsonResponse.has("selected_stream_index")) statInfo.selectedStreamIndex = jsonResponse.getString("selected_stream_index");
                            }
                        } catch (JSONException ex) {
                            Log.d(logTag, ex.getMessage());
                        }


                        // nothing to show until a stat response has been parsed
                        if (statInfo != null) {
                            statusText.setText(statInfo.status);
                            downloadText.setText(statInfo.speedDown);
                            peersText.setText(statInfo.peers);
                            // For example, progress 35 and total_progress 80 show "35_80".
                            prebufferText.setText(statInfo.progress + "_" + statInfo.totalProgress);
                        }
                    }

                    break;
                case "ACTION_ENGINE_GET_MAIN_RESPONSE":
                    Bundle bundle2 = intent.getExtras();

                    // Have we got anything?

                    if (bundle2 != null) {
                        data = bundle2.getString("STATE_ENGINE_PLAYING");
                        Log.d(logTag, "downloaded data:" + data);


                        try {
                            JSONObject jObject = new JSONObject(data);
                            if (jObject.has("response")) {

                                // engineInfo is replaced even when is_encrypted is missing. Its
                                // URLs then stay null, and Stat, Stop and Play do nothing.
                                engineInfo = new EngineInfo();

                                JSONObject jsonResponse = jObject.getJSONObject("response");

                                if (jsonResponse.has("is_encrypted")) {
                                    String encrypted = jsonResponse.getString("is_encrypted");
                                    // getString throws JSONException if any of these keys is
                                    // missing. engineInfo then keeps the fields set so far and
                                    // null URLs.
                                    String statUrl = jsonResponse.getString("stat_url");
                                    String playbackSessionId = jsonResponse.getString("playback_session_id");
                                    String isLive = jsonResponse.getString("is_live");
                                    String playbackUrl = jsonResponse.getString("playback_url");
                                    String commandUrl = jsonResponse.getString("command_url");

                                    engineInfo.encrypted = Integer.parseInt(encrypted);
                                    engineInfo.statUrl = statUrl;
                                    engineInfo.playbackSessionId = playbackSessionId;
                                    engineInfo.isLive = Integer.parseInt(isLive);
                                    engineInfo.playbackUrl = playbackUrl;
                                    engineInfo.commandUrl = commandUrl;
                                }

                            }
                        } catch (JSONException ex) {
                            Log.d(logTag, ex.getMessage());
                        }
                    }
                    break;
                // The stop reply is not parsed; the labels are reset whatever the command
                // returned.
                case "ACTION_ENGINE_CMD_STOP":
                    Log.d(logTag, "ACTION_ENGINE_CMD_STOP");
                    statusText.setText("ENGINE_STOPPED");
                    downloadText.setText("-");
                    peersText.setText("-");
                    prebufferText.setText("-");
                    break;
            }
        }
    }


}
