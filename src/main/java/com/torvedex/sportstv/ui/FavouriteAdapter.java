/*
 * Renders FavouriteItem rows with a numbered name and a heart button, for both the channel list
 * and the favourites list. The constructor records which kind of fragment owns the adapter. In the
 * favourites list the heart removes the item and reloads both lists. In the channel list it
 * toggles the item in the store held by the main activity's FavouriteFragment, which saves each
 * change to disk.
 */
package com.torvedex.sportstv.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvedex.sportstv.AppContext;
import com.torvedex.sportstv.MainActivity;
import com.torvedex.sportstv.R;

import java.util.List;

public class FavouriteAdapter extends ArrayAdapter<FavouriteItem> {


    /**
     * Row holder; getView builds a new one on every call and stores it as the view's tag.
     */
    public static class ViewHolder {
        FavouriteItem item;
        TextView nameText;
        ImageButton favButton;
    }

    /**
     * The same list object given to ArrayAdapter, so items added through adapter.add also appear
     * here and position lookups agree.
     */
    private List<FavouriteItem> items;
    private SourceFragment channelFragment;
    private FavouriteFragment favouriteFragment;

    /**
     * The inflater of the context that this adapter was made with.
     */
    private LayoutInflater inflater = null;
    public FavouriteAdapter(Context context, int textViewResourceId, List<FavouriteItem> objects, Fragment ownerFragment, boolean isFavourite) {
        super(context, textViewResourceId, objects);

        items = objects;
        
        // Exactly one of channelFragment and favouriteFragment is set, and the click handler tests
        // which one to choose the heart's behaviour. ownerFragment must match isFavourite, or the
        // cast throws ClassCastException.
        if (!isFavourite) {
            channelFragment = (SourceFragment)ownerFragment;
        } else {
            favouriteFragment = (FavouriteFragment)ownerFragment;
        }

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Recycled views are reused, but the listener and holder are replaced on every call, so a
        // reused row never keeps the previous item's handler.
        if (view == null)
            view = inflater.inflate(R.layout.new_row_element, null);

        final ViewHolder holder = new ViewHolder();
        holder.item = items.get(position);

        holder.favButton = (ImageButton) view.findViewById(R.id.atomPay_removePay);

        holder.favButton
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The item is looked up again by position when the click happens.
                        final FavouriteItem favouriteItem = items.get(position);

                        if (favouriteFragment != null) {
                            // Both lists are reloaded only when an entry was actually removed.
                            boolean result = AppContext.getInstance().mainActivity.favouriteFragment.removeFavourite(favouriteItem.path);
                            if (result) {
                                AppContext.getInstance().mainActivity.favouriteFragment.refreshList();
                                AppContext.getInstance().mainActivity.streamsFragment.loadChannels();
                            }
                        } else if (channelFragment != null) {
                            // The favourites key is the current MainActivity.groupPath, then "#",
                            // then the item name; for example, group "grp" and name "ch1" give
                            // "grp#ch1". The same key is used to test, add and remove.
                            favouriteItem.path = MainActivity.groupPath + "#" + favouriteItem.name;

                            if (AppContext.getInstance().mainActivity.favouriteFragment.isFavourite(favouriteItem.path)) {
                                favouriteItem.favourite = false;
                                AppContext.getInstance().mainActivity.favouriteFragment.removeFavourite(favouriteItem.path);
                                AppContext.getInstance().mainActivity.favouriteFragment.refreshList();
                                // The icon is changed directly on this row because the channel
                                // list is not rebuilt here.
                                holder.favButton.setImageResource(R.mipmap.heart_un);
                            } else {
                                favouriteItem.favourite = true;
                                AppContext.getInstance().mainActivity.favouriteFragment.addFavourite(favouriteItem);
                                AppContext.getInstance().mainActivity.favouriteFragment.refreshList();
                                holder.favButton.setImageResource(R.mipmap.heart);
                            }
                        }
                    }
                });

        // The initial icon comes from the item's own favourite flag, not from a lookup in the
        // favourites store.
        if (holder.item.favourite) {
            holder.favButton.setImageResource(R.mipmap.heart);
        }
        else {
            holder.favButton.setImageResource(R.mipmap.heart_un);
        }

        holder.favButton.setTag(holder.item);

        holder.nameText = (TextView) view.findViewById(R.id.textView2);

        view.setTag(holder);
        bindView(position, holder);

        return view;
    }

    private void bindView(int position, ViewHolder holder) {
        // Position 0 with display name "News" gives "01: News"; from the hundredth row the number
        // has three digits.
        String numberedDetails = String.format("%02d: %s", position + 1, holder.item.displayName);
        holder.nameText.setText(numberedDetails);

        if (holder.item.hideButton) {
            holder.favButton.setVisibility(View.GONE);
        } else {
            holder.favButton.setVisibility(View.VISIBLE);
        }
    }
}
