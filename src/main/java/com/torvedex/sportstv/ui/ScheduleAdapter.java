/*
 * Turns a list of MatchInfo entries into schedule rows for a list view. getView reuses or inflates
 * a row and gathers its five text views into a ScheduleRowHolder, which it stores as the row's
 * tag. bindRow then copies the item's day, time, sport, completion and event text into those
 * views.
 */
package com.torvedex.sportstv.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvedex.sportstv.R;

import java.util.List;

public class ScheduleAdapter extends ArrayAdapter<MatchInfo> {

    private int layoutRes;
    /**
     * Holds the list given to the constructor; getView indexes it directly, so position must be
     * below its size.
     */
    private List<MatchInfo> items;
    /**
     * The inflater of the context that this adapter was made with.
     */
    private LayoutInflater inflater = null;

    /**
     * Pairs a row's text views with the item they show, so bindRow needs only the holder.
     */
    public static class ScheduleRowHolder {
        MatchInfo item;
        TextView dayView;
        TextView timeView;
        TextView sportView;
        TextView completionView;
        TextView eventView;
    }

    public ScheduleAdapter(Context context, int layoutResourceId,
                           List<MatchInfo> objects) {
        super(context, layoutResourceId, objects);
        layoutRes = layoutResourceId;
        items = objects;
        // Taken once from the constructor's context and used whenever no recycled row is
        // available.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ScheduleRowHolder holder;

        // A new row is inflated only when no recycled view is passed in; otherwise the recycled
        // row's views are looked up again below.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.sc_row_element, null);
        }

        // A fresh holder is built for every call, so a recycled row always shows the current item
        holder = new ScheduleRowHolder();
        holder.item = items.get(position);
        holder.dayView = (TextView) rowView.findViewById(R.id.sc_day);
        holder.timeView = (TextView) rowView.findViewById(R.id.sc_time);
        holder.sportView = (TextView) rowView.findViewById(R.id.sc_sport);
        holder.completionView = (TextView) rowView.findViewById(R.id.sc_completion);
        holder.eventView = (TextView) rowView.findViewById(R.id.sc_event);
        rowView.setTag(holder);

        bindRow(position, holder);
        return rowView;
    }

    /**
     * The position argument is not read; every value comes from holder.item, so getView must fill
     * the holder first.
     */
    private void bindRow(int position, ScheduleRowHolder holder) {
        holder.dayView.setText(holder.item.day);
        holder.timeView.setText(holder.item.time);
        holder.sportView.setText(holder.item.sport);
        holder.completionView.setText(holder.item.completion);
        holder.eventView.setText(holder.item.event);
    }
}
