/*
 * Binds RecyclerView rows to the tracks of a Playlist held by reference. setPlaylist and
 * setCacheController swap a source and redraw every row. Each bind reads the item, current index
 * and cache state afresh, so changes inside the playlist only show after a notify call. Taps and
 * context-menu requests go from the view holder to the two listeners with the holder's current
 * adapter position.
 */
package com.obvavik.mansoursalmi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title, in bold for the playlist's current track, and
 * below it the cache state and saved play position that the cache controller has for the track.
 * A tap goes to the click listener and a long press opens a context menu that the menu listener
 * fills, both with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the taps on the rows.
     */
    public interface PlaylistAdapterListener extends ListListeners.ItemClickListener {
    }

    /**
     * Fills the rows' context menus.
     */
    public interface PlaylistAdapterEventListener extends ListListeners.ContextMenuListener {
    }

    private final Context context;
    private final PlaylistAdapterListener clickListener;
    private final PlaylistAdapterEventListener menuListener;
    /**
     * Not copied, so changes to the playlist's items or current index appear only after a notify
     * call.
     */
    private Playlist playlist;
    private CacheController cacheController;

    public PlaylistAdapter(Context context, PlaylistAdapterListener clickListener, PlaylistAdapterEventListener menuListener,
                           Playlist playlist, CacheController cacheController) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * null while no cache is bound: the rows then show no state.
     */
    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.podcast_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A current index of -1 makes no row bold. playlist is never null here, because
        // getItemCount is 0 without one.
        boolean isCurrent = (playlist.getCurrentIndex() == position);
        holder.titleView.setText((item != null) ? item.title : "");
        // The style is set both ways because holders are reused; otherwise a recycled bold row
        // would stay bold.
        holder.titleView.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);

        String status = "";
        if ((item != null) && (cacheController != null)) {
            // The label comes first. A positive saved position is appended with one space, or with
            // none when the label is empty.
            status = cacheController.getState(item.uri).getLabel(context);
            int progress = cacheController.getProgress(item.uri);
            if (progress > 0) {
                status += (status.length() > 0 ? " " : "") + TimeFormatter.formatTime(progress);
            }
        }
        holder.statusView.setText(status);
        // GONE, not INVISIBLE, so a row without status takes no space. It is set on every bind
        // because holders are reused.
        holder.statusView.setVisibility((status.length() > 0) ? View.VISIBLE : View.GONE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.list_item_title);
            statusView = (TextView) view.findViewById(R.id.list_item_status);
            // The holder handles its own clicks, which lets it report the position at click time
            // rather than bind time.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, which stays right after items
            // move without a rebind.
            clickListener.onListItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu listener gets the position this same way, from getAdapterPosition at the
            // time the menu opens.
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
