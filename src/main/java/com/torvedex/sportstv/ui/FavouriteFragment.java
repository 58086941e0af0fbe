/*
 * Lists the saved favourites and opens a favourite's stream when it is tapped. The list is a
 * static Vector shared by all instances and loaded from fav.json under playlistUrl. addFavourite
 * and removeFavourite change that Vector and rewrite the whole file, and refreshList rebuilds the
 * adapter from it. refreshList uses the ListView that onCreateView assigns, so it has to run after
 * onCreateView.
 */
package com.torvedex.sportstv.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvedex.sportstv.AppConfig;
import com.torvedex.sportstv.AppContext;
import com.torvedex.sportstv.R;
import com.torvedex.sportstv.StreamLauncher;

import java.util.ArrayList;
import java.util.Vector;

public class FavouriteFragment extends Fragment {
    ListView favouriteList;
    String title;

    /**
     * Static, so every instance, and the adapters calling through the main activity, work on the
     * same list.
     */
    static Vector<FavouriteItem> favourites;

    public FavouriteFragment() {
    }

    public void setTitle(String titleParam) {
        title = titleParam;
    }

    /**
     * Replaces the in-memory list with the file contents; AppConfig.loadFavourites returns an
     * empty Vector rather than null when the file can't be read.
     */
    public boolean loadFavourites() {
        String path = AppContext.getInstance().playlistUrl + "/fav.json";
        favourites = AppConfig.loadFavourites(path);

        return favourites.size() >= 0;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadFavourites();
    }
    public void refreshList() {
        if (favourites == null) {
            if (!loadFavourites()) {
                return;
            }
        }

        // A new adapter is built on each refresh, so row positions match the order of favourites
        // at this moment.
        favouriteList.setAdapter(null);
        FavouriteAdapter adapter = new FavouriteAdapter(AppContext.getInstance().mainActivity, R.layout.new_row_element, new ArrayList<FavouriteItem>(), this, true);
        for (int i=0; i<favourites.size(); i++) {
            adapter.add(favourites.get(i));
        }
        favouriteList.setAdapter(adapter);
    }

    public boolean isFavourite(String path) {
        if (favourites == null) {
            if (!loadFavourites()) {
                return false;
            }
        }

        for (int i=0; i<favourites.size(); i++) {
            if (path.equals(favourites.get(i).path)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Removes only the first entry with a matching path and saves the file; returns false without
     * saving when nothing matches. Unlike isFavourite and addFavourite it does not load the list
     * itself, so onCreate must have run first.
     */
    public boolean removeFavourite(String path) {
        for (int i=0; i<favourites.size(); i++) {
            if (path.equals(favourites.get(i).path)) {
                favourites.remove(i);
                String file = AppContext.getInstance().playlistUrl + "/fav.json";
                AppConfig.saveFavourites(favourites, file);
                return true;
            }
        }
        return false;
    }

    public void addFavourite(FavouriteItem item) {
        if (favourites == null) {
            if (!loadFavourites()) {
                return;
            }
        }

        // Duplicates are not checked here; the channel adapter calls isFavourite before adding.
        favourites.add(item);
        String path = AppContext.getInstance().playlistUrl + "/fav.json";
        AppConfig.saveFavourites(favourites, path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favourite_fragment, container, false);
        favouriteList = (ListView)view.findViewById(R.id.fav_list);

        refreshList();

        favouriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions map straight onto favourites because refreshList added the items in
                // the same order.
                String path = favourites.get(position).path;

                // The stored path is turned into a stream URL by the data model before the stream
                // is launched.
                String url = AppContext.getInstance().dataModel.getChannelInfo2(true, path);

                StreamLauncher.openStream(url, favourites.get(position).displayName);
            }
        });


        return view;
    }
}
