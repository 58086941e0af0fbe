/*
 * Shows the channels of the group at MainActivity.groupPath in a list view shared through
 * AppContext, and opens a stream when a row is tapped. onCreateView inflates the layout, stores
 * its ListView in AppContext and then calls loadChannels. loadChannels fills a FavouriteAdapter
 * from the data model, marking favourites and rows whose path is not a stream. A tap reads the
 * channel at the same index from the data model, and the list is rebuilt if opening the stream
 * fails.
 */
package com.torvedex.sportstv.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvedex.sportstv.AppContext;
import com.torvedex.sportstv.DataModelWrapper;
import com.torvedex.sportstv.MainActivity;
import com.torvedex.sportstv.R;
import com.torvedex.sportstv.StreamLauncher;

import java.util.ArrayList;

public class SourceFragment extends android.support.v4.app.Fragment {
    String source;

    public void setSource(String source) {
        this.source = source;
    }
    public void loadChannels()
    {
        // Row i of the list is built from channel i, and taps rely on that same order to map a
        // position back to a channel.
        long numChannels = AppContext.getInstance().dataModel.getSize(MainActivity.groupPath);


        // Nothing is loaded until a list view has been registered, which onCreateView does before
        // calling this method.
        if (AppContext.getInstance().listView == null)
            return;

        AppContext.getInstance().listView.setAdapter(null);

        FavouriteAdapter adapter = new FavouriteAdapter(
                AppContext.getInstance().mainActivity, R.layout.new_row_element,
                new ArrayList<FavouriteItem>(), this, false);

        for (long i = 0; i < numChannels; i++) {
            String sourceContentPath = MainActivity.groupPath;
            String channelName = AppContext.getInstance().dataModel.getChannelInfo(1, sourceContentPath, i);
            String streamName = AppContext.getInstance().dataModel.getChannelInfo(2, sourceContentPath, i);

            String streamPath = AppContext.getInstance().dataModel.getChannelInfo(0, sourceContentPath, i);

            // A path counts as a stream if it starts with the configured STREAM_PREFIX or with
            // "http"; any other path gives an item whose last flag is true.
            boolean isP2PStream = streamPath.startsWith(AppContext.getInstance().dataModel.getStrConfig("STREAM_PREFIX"));

            boolean isHttpStream = streamPath.startsWith("http");

            boolean is_stream = isP2PStream || isHttpStream;

            boolean isFav = false;
            // Favourites are keyed as group path, "#", channel name; group "a/b" and channel "X"
            // give "a/b#X". With no favourite fragment every row stays non-favourite.
            if (AppContext.getInstance().mainActivity.favouriteFragment != null)
                isFav = AppContext.getInstance().mainActivity.favouriteFragment.isFavourite(MainActivity.groupPath+"#"+channelName);

            adapter.add(new FavouriteItem(channelName, streamName, isFav, !is_stream));
        }
        // The adapter is attached only after every row has been added.
        AppContext.getInstance().listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.source_fragment, container, false);
        // Stored globally before loadChannels runs, so that method's null check passes and it can
        // attach the adapter.
        AppContext.getInstance().listView = (ListView) rootView.findViewById(R.id.EnterPays_atomPaysList);

        loadChannels();
        AppContext.getInstance().listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long id) {

                // The tapped position is used directly as the channel index, with the same field
                // the rows show as their stream name.
                String channelName = AppContext.getInstance().dataModel.getChannelInfo(2, MainActivity.groupPath, position);
                String streamPath = AppContext.getInstance().dataModel.getChannelInfo(0, MainActivity.groupPath, position);

                // A false result from openStream rebuilds the list from the data model.
                if (!StreamLauncher.openStream(streamPath, channelName))
                    loadChannels();
            }
        });

        AppContext.getInstance().listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                           int position, long id) {
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        return rootView;
    }
}
