/*
 * Shows upcoming and recent matches from a static JSON array; tapping one offers its channels in a
 * dialog and opens the chosen stream. loadMatches turns each record into a MatchInfo and drops
 * records that are malformed or that started more than three hours ago. It sorts the rest by start
 * time and shows them through a ScheduleAdapter. matchesJson must be set before loadMatches runs,
 * and the click handler looks up the static matches list by position.
 */
package com.torvedex.sportstv.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torvedex.sportstv.AppContext;
import com.torvedex.sportstv.R;
import com.torvedex.sportstv.StreamLauncher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFootballFragment extends Fragment {
    /**
     * When this is null, loadMatches clears the list and shows nothing.
     */
    public static JSONArray matchesJson;
    public static ArrayList<MatchInfo> matches;
    ListView matchList;

    /**
     * Returns without effect until onCreateView has found the ListView. Otherwise it first
     * detaches the old adapter and empties matches, so a null matchesJson leaves an empty list.
     */
    public void loadMatches() {
        if (matchList == null) {
            return;
        }
        matchList.setAdapter(null);
        ScheduleAdapter adapter = new ScheduleAdapter(AppContext.getInstance().mainActivity, R.layout.sc_row_element, new ArrayList<MatchInfo>());

        matches = new ArrayList<MatchInfo>();

        if (matchesJson == null) {
            return;
        }

        for (int i = 0; i < matchesJson.length(); ++i) {
            JSONObject rec;
            try {
                rec = matchesJson.getJSONObject(i);
                // date_value holds milliseconds since the epoch, the unit new Date(long) takes.
                long timestamp = Long.parseLong(rec.getString("date_value"));
                String competition = rec.getString("compettion");
                JSONArray teamArray = rec.getJSONArray("team");
                String sport = rec.getString("sport");

                JSONArray channels = rec.getJSONArray("available_channels");

                Date matchDate = new Date(timestamp);

                long curTime = Calendar.getInstance().getTime().getTime();
                long diff = curTime - matchDate.getTime();
                // Hours since kick-off: a match that started at 13:00 and is seen at 16:30 gives
                // 3.5 and is skipped, while future matches give negative values and are kept.
                double timeHour = ((double)diff) / (1000.0 * 60.0 * 60.0);
                if (timeHour > 3.0) {
                    // neu tran dau da qua 3 tieng thi khong hien thi
                    continue;
                }

                // Both formatters are rebuilt for each record from format strings in the data
                // model.
                SimpleDateFormat sdfDay = new SimpleDateFormat(AppContext.getInstance().dataModel.getStrConfig("fm_day"));
                SimpleDateFormat sdfTime = new SimpleDateFormat(AppContext.getInstance().dataModel.getStrConfig("fm_time"));
                String day = sdfDay.format(matchDate);
                String time = sdfTime.format(matchDate);
                // A team array with fewer than two entries throws JSONException and the record is
                // skipped; a second entry of exactly one space shows only the first name.
                String teams = teamArray.get(0).toString() + " - " + teamArray.get(1).toString();
                if (teamArray.get(1).toString().equals(" ")) {
                    teams = teamArray.get(0).toString();
                }

                MatchInfo match = new MatchInfo(day, time, sport, competition, teams, "");
                match.timestamp = timestamp;
                match.channels = channels;
                matches.add(match);
            } catch (JSONException e) {
                continue;
            }
        }
        // Sorted by timestamp, earliest first, before filling the adapter, so list positions equal
        // indexes in matches.
        Collections.sort(matches, new MatchComparator());

        for (int i=0; i<matches.size(); i++) {
            adapter.add(matches.get(i));
        }
        matchList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.live_football_fragment, container, false);
        matchList = (ListView)view.findViewById(R.id.live_football_list);

        loadMatches();

        matchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position indexes matches directly because the adapter was filled from matches in
                // the same order.
                MatchInfo match = matches.get(position);

                final int channelCount = match.channels.length();
                if (AppContext.getInstance().mainActivity.isFinishing()) {
                    return;
                }

                final android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(AppContext.getInstance().mainActivity);

                // With no channels the title says so, and the dialog offers only the Cancel
                // button.
                if (match.channels == null || match.channels.length() <= 0) {
                    builder.setTitle(match.teams + "No channel avaiable !");
                } else {
                    builder.setTitle(match.teams + ":");
                }

                final ArrayAdapter<String> channelAdapter =
                        new ArrayAdapter<String>(AppContext.getInstance().mainActivity, android.R.layout.select_dialog_singlechoice);

                final ArrayList<String> urls = new ArrayList<String>();

                // Each channel is an array of name, URL and broadcaster. A malformed entry is left
                // out of both channelAdapter and urls, which keeps the two index-aligned.
                for (int i = 0; i < channelCount; ++i) {
                    String name = "";
                    String broadcaster = "";
                    String url = "";
                    try {
                        JSONArray rec = match.channels.getJSONArray(i);
                        name = rec.get(0).toString();
                        url = rec.get(1).toString();
                        broadcaster = rec.get(2).toString();

                        channelAdapter.add(name + " (" + broadcaster + ")");
                        urls.add(url);
                    } catch (JSONException e) {
                        continue;
                    }
                }

                // Cancel is set as the positive button, and it only dismisses the dialog.
                builder.setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

                builder.setAdapter(channelAdapter,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // which indexes both channelAdapter and urls, since the loop above
                                // appends to them together.
                                String chName = channelAdapter.getItem(which);
                                String url = urls.get(which);

                                StreamLauncher.openStream(url, chName);
                            }
                        });

                builder.show();
            }
        });


        return view;
    }
}
