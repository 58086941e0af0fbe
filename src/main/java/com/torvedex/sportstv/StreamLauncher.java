/*
 * Routes a chosen playlist URI to the right player and handles the dialogs around it. openStream
 * takes one of three paths. Links starting with the configured STREAM_PREFIX, and http URLs ending
 * in .acelive, go through activation and ad checks before reaching an external viewer or
 * PlayerActivity. Other values not starting with "http" are treated as group ids appended to
 * MainActivity.groupPath, and the remaining http URLs open as HLS in an external player. When an
 * activity cannot be started, a dialog offers a store install, and all UI work goes through
 * AppContext's mainActivity.
 */
package com.torvedex.sportstv;

import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StreamLauncher {

    /**
     * True only when the system UI mode type is television; it decides which store link the
     * install dialog offers.
     */
    public static boolean isTvMode(MainActivity activity)
    {
        UiModeManager manager = (UiModeManager)activity.getSystemService(Context.UI_MODE_SERVICE);
        if (manager.getCurrentModeType()== Configuration.UI_MODE_TYPE_TELEVISION){
            return true;
        }
        return false;
    }
    /**
     * Returns false only on the group-navigation path; every other path returns true, including
     * playback that is refused or fails to start.
     */
    public static boolean openStream(String uri, final String name) {
        boolean isACE =  uri.startsWith(AppContext.getInstance().dataModel.getStrConfig("STREAM_PREFIX"));
        boolean isGroup = uri.startsWith("http") && uri.endsWith(".acelive");

        // With changeAds on, isStartApp flips on every call whichever branch follows, so the
        // interstitial test below can pass at most on every other call.
        if(AppConfig.changeAds) {
            AppConfig.isStartApp = !AppConfig.isStartApp;
        }

        if(isACE || isGroup){

            // Current Unix time in seconds minus the value from MainActivity.readInstallTimestamp.
            Long offset = (Calendar.getInstance().getTime().getTime()/1000)  - MainActivity.readInstallTimestamp();

            boolean checkPlayOffset = (offset>AppConfig.allowPlayMinOffset);

            // When playing is disabled the call returns true silently, before the offset is even
            // checked.
            if(!AppConfig.allowPlay) return true;

            // Example: with allowPlayMinOffset 86400 and an offset of 3600, the NOT_ACTIVE message
            // appears with "Offset = 3600" and nothing plays; the offset must be strictly greater
            // than the minimum.
            if (!checkPlayOffset) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                String ofsStr = String.format("%d",offset);
                String dysStr = String.format("%d", AppConfig.allowPlayMinOffset);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(AppContext.getInstance().mainActivity);
                builder.setMessage(AppContext.getInstance().dataModel.getStrConfig("NOT_ACTIVE")+"\nOffset = "+ofsStr+"\n").setPositiveButton("OK", dialogClickListener).show();
                return true;
            }

            try {
                // Without ads the URI goes to whichever app handles ACTION_VIEW (request 133);
                // with ads it goes to PlayerActivity (request 134); both count toward
                // sportsLoadCount.
                if (!AppConfig.showAds) {
                    AppConfig.sportsLoadCount++;
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    AppContext.getInstance().mainActivity.startActivityForResult(myIntent, 133);
                } else {
                    AppConfig.sportsLoadCount++;
                   String id = uri.replaceFirst("acestream://", "");
                    Intent intent = new Intent(AppContext.getInstance().mainActivity, PlayerActivity.class);
                    intent.putExtra("INTENT_TAG_STREAM_ID", id);
                    AppContext.getInstance().mainActivity.startActivityForResult(intent, 134);
                }
                Log.d("playcontent", "Utils.numOfClick=" + String.valueOf(AppConfig.sportsLoadCount));

                // The count is raised before this test, so with adsInterval 3 the 3rd, 6th and
                // later multiples qualify, and then only when an ad is ready and isStartApp is
                // false.
                if (AppConfig.sportsLoadCount % AppConfig.adsInterval==0&& AppConfig.ready && !AppConfig.isStartApp){
                    AppContext.getInstance().mainActivity.showInterstitial();
                }

            } catch (Exception e) {

                // Reached when starting the activity throws, for example when no installed app
                // handles the URI.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(AppContext.getInstance().mainActivity);

                builder.setTitle("Install Acestream Engine before you can play it!").setNegativeButton("Cancel", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final ArrayAdapter<String> adapter = new ArrayAdapter<>(AppContext.getInstance().mainActivity, android.R
                        .layout.select_dialog_singlechoice);
                // uris runs parallel to the adapter's rows, so the tapped position picks the
                // matching link; both UI modes show the same label with a different link.
                final List<String> uris = new ArrayList<>();
                if (isTvMode(AppContext.getInstance().mainActivity))
                {
                    adapter.add("Get from Play Store");
                    uris.add(AppConfig.playStoreLinkTv);
                }
                else {
                    adapter.add("Get from Play Store");
                    uris.add(AppConfig.playStoreLink);
                }

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String uri = uris.get(which);
                        try {
                            AppContext.getInstance().mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(uri)));
                        } catch (Exception m) {
                            // If even the store link cannot be opened, only an informational
                            // dialog remains.
                            System.out.print("err cmnr");
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            };

                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(AppContext.getInstance()
                                    .mainActivity);

                            builder.setMessage("Your device has no PlayStore app or any Browser!").setPositiveButton("OK",
                                    dialogClickListener).show();
                        }
                    }
                });
                builder.show();
            }

        } else if(!uri.startsWith("http")){
            Toast.makeText(AppContext.getInstance().mainActivity,"Group "+name, Toast.LENGTH_LONG).show();
            // Group ids build up a '#'-separated path; entering group "5" appends "#5".
            MainActivity.groupPath+="#"+uri;
            return false;
        } else{

            try {
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                // Declaring the HLS playlist type lets players registered for that type be
                // offered.
                intent1.setDataAndType(Uri.parse(uri), "application/vnd.apple" +
                        ".mpegurl");
                AppContext.getInstance().mainActivity.startActivity(intent1);
                Toast.makeText(AppContext.getInstance().mainActivity,"Starting "+name, Toast.LENGTH_LONG).show();
            } catch (Exception e) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only the install button acts: it tries the store app's market link first
                        // and falls back to the web page when no app handles that link.
                        if (which==DialogInterface.BUTTON_POSITIVE)
                        {    try {
                            AppContext.getInstance().mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));

                        }catch (android.content.ActivityNotFoundException anfe) {
                            AppContext.getInstance().mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer" +
                                            ".ad")));
                        }
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(AppContext.getInstance().mainActivity);
                builder.setMessage("Please install MxPlayer or another Video player from GooglePlay to play this content!").setPositiveButton
                        ("Install MxPlayer",
                dialogClickListener).setNegativeButton("Cancel", dialogClickListener).show();
            }

        }

        return true;
    }
}
