/*
 * Backs a list view with a Playlist: getCount and getView read the playlist, and setPlaylist swaps
 * it and tells the view to refresh. Rows are recycled through convertView, so getView must set
 * every field of a row each time.
 */
package com.selrofen.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A screen's list: one row per playlist item from the screen's row layout, with the title in
 * android.R.id.text1 and the description in android.R.id.text2. The current item's row is
 * activated and its title bold.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final Activity activity;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, Playlist playlist, int rowLayout) {
        this.activity = activity;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist gives an empty list, so the adapter can be made before any playlist
        // exists.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids do not follow an item if a later setPlaylist reorders
        // the items.
        return position;
    }

    /**
     * An item without a title shows its uri.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text, typeface and activation, which is why each one is set
        // again below.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(rowLayout, parent, false);
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        String text = item.getTitle();
        // An empty title falls back too: an item titled "" shows its uri.
        title.setText(text != null && text.length() > 0 ? text : item.getUri());
        // Both branches are needed: a recycled row that was the current one would otherwise stay
        // bold.
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        row.setActivated(current);
        return row;
    }
}
