/*
 * RecyclerView adapter over a Playlist that may be null or swapped with setPlaylist. Rows are
 * inflated from the layout given at construction, which must contain title_text and
 * description_text. Each ViewHolder passes taps and context-menu requests to the two listeners
 * with its adapter position. The highlight comes from the list's current index and the theme's
 * colorControlHighlight.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track highlighted. A tap plays the row;
 * a long press opens a context menu the screen fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, which also redraws the highlight after the list's current index
		// has moved.
		notifyDataSetChanged();
	}

	// null when there is no such row
	public AudioItem getItem(int position) {
		// Guards against a null playlist and an out-of-range index alike, so onBindViewHolder
		// binds blank text instead of failing.
		if (playlist == null || !playlist.isValidIndex(position)) return null;
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
		return new ViewHolder(row);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.titleView.setText(item != null ? item.title : "");
		holder.descriptionView.setText(item != null ? item.description : "");
		// playlist is not null here: binding happens only for a non-zero count, and getItemCount
		// gives that only when a playlist is set.
		if (playlist.isCurrentIndex(position)) {
			holder.itemView.setBackgroundColor(ThemeUtils.getAttributeColor(context, R.attr.colorControlHighlight));
		}
		else {
			holder.itemView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		ViewHolder(View row) {
			super(row);
			titleView = (TextView)row.findViewById(R.id.title_text);
			descriptionView = (TextView)row.findViewById(R.id.description_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
			// or laid out again, and that value reaches the listener unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
